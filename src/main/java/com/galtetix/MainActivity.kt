package com.galtetix

import android.app.Activity
import android.os.Bundle

/** Shows the app's page and holds it still while the user touches it or its text menu shows. */
class MainActivity : Activity() {
    private lateinit var webView: MenuAwareWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = MenuAwareWebView(this)
        setContentView(webView)
        webView.onMenuVisibilityChanged = MenuVisibilityBinding(this)
        webView.onTouchStateChanged = TouchStateBinding(this)
        webView.loadUrl("file:///android_asset/index.html")
    }

    fun onMenuVisibilityChanged(showing: Boolean) = holdPage(showing || webView.isUserTouching)

    fun onTouchStateChanged(touching: Boolean) = holdPage(touching || webView.isMenuShowing)

    private fun holdPage(hold: Boolean) {
        if (hold) webView.onPause() else webView.onResume()
    }
}
