/*
 * Drives MainActivity under Robolectric by sending synthetic touch events to its web view and
 * advancing the main looper clock, then checks through the view's shadow whether the page was
 * paused or resumed. Touch and menu state are read from the view's own flags, and each test
 * expects the page to be held while either flag is set and released only when both clear. The
 * long-press tests depend on the platform long-press timeout and touch slop, read once per test
 * instance.
 */
package com.galtetix

import android.graphics.Rect
import android.os.Build
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh activity and
     * web view whose shadow has no pause or resume recorded yet.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    /**
     * The activity sets the web view itself as the content view, so it is the first child of the
     * content frame.
     */
    private val webView = content.getChildAt(0) as MenuAwareWebView
    private val page get() = shadowOf(webView)
    private val longPress = ViewConfiguration.getLongPressTimeout().toLong()
    private val slop = ViewConfiguration.get(activity).scaledTouchSlop

    private fun touch(action: Int, x: Float = 10f, y: Float = 10f) {
        // Down time and event time are both zero, and only the action and position vary; the event
        // is recycled after dispatch.
        val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
        webView.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Runs the main looper tasks that fall due within the given time, which is how the long-press
     * and fallback timers fire.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun startShowsThePageInTheWebView() {
        assertEquals("com.galtetix", activity.packageName)
        assertEquals("file:///android_asset/index.html", page.lastLoadedUrl)
        assertTrue(activity.assets.open("index.html").bufferedReader().readText().contains("<p>"))
    }

    @Test
    fun touchPausesThePageUntilTheLift() {
        touch(MotionEvent.ACTION_DOWN)
        assertTrue(webView.isUserTouching)
        assertTrue(page.wasOnPauseCalled())
        assertFalse(page.wasOnResumeCalled())
        touch(MotionEvent.ACTION_UP)
        assertFalse(webView.isUserTouching)
        assertTrue(page.wasOnResumeCalled())
    }

    @Test
    fun longPressShowsTheMenuUntilTheFallback() {
        touch(MotionEvent.ACTION_DOWN)
        // Ten milliseconds past the timeout, so the long-press timer has fired.
        idle(longPress + 10)
        assertTrue(webView.isMenuShowing)
        touch(MotionEvent.ACTION_UP)
        assertTrue(webView.isMenuShowing)
        assertFalse(page.wasOnResumeCalled())
        // After the lift, the menu stays until a fallback timer hides it, and 1500 ms is enough
        // for that timer to fire here.
        idle(1500)
        assertFalse(webView.isMenuShowing)
        assertTrue(page.wasOnResumeCalled())
    }

    @Test
    fun longPressIsCancelledByAMovePastTheSlopOrADetach() {
        touch(MotionEvent.ACTION_DOWN)
        // Moving exactly the slop, from 10 to 10 plus slop, does not cancel the press, so the menu
        // still shows.
        touch(MotionEvent.ACTION_MOVE, x = 10f + slop)
        idle(longPress + 10)
        assertTrue(webView.isMenuShowing)
        touch(MotionEvent.ACTION_UP)

        touch(MotionEvent.ACTION_DOWN)
        // From 10 to 11 plus slop is one pixel past the slop, which cancels the long press.
        touch(MotionEvent.ACTION_MOVE, y = 11f + slop)
        idle(longPress + 10)
        assertFalse(webView.isMenuShowing)
        touch(MotionEvent.ACTION_UP)

        touch(MotionEvent.ACTION_DOWN)
        // Detaching the view during the press also cancels the pending long press.
        content.removeView(webView)
        idle(longPress + 10)
        assertFalse(webView.isMenuShowing)
    }

    @Test
    fun tapAfterLongPressHidesTheMenu() {
        touch(MotionEvent.ACTION_DOWN)
        // The test expects 600 ms to pass the long-press timeout so the menu shows; the quick tap
        // that follows must hide it and let the page resume.
        idle(600)
        touch(MotionEvent.ACTION_UP)
        idle(100)
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        idle(3000)
        assertFalse(webView.isMenuShowing)
        assertTrue(page.wasOnResumeCalled())
    }

    /**
     * Records each callback it receives, and create decides whether the mode is allowed to start.
     */
    private class Recorder(private val create: Boolean) : ActionMode.Callback2() {
        val calls = mutableListOf<String>()
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = create.also { calls += "create" }
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false.also { calls += "prepare" }
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = true.also { calls += "click" }
        override fun onDestroyActionMode(mode: ActionMode?) { calls += "destroy" }
        override fun onGetContentRect(mode: ActionMode?, view: View?, outRect: Rect?) { calls += "rect" }
    }

    @Test
    fun actionModeShowsTheMenuUntilItFinishes() {
        // Refusing in onCreateActionMode yields no mode and must leave the menu flag clear.
        assertNull(webView.startActionMode(Recorder(create = false), ActionMode.TYPE_FLOATING))
        assertFalse(webView.isMenuShowing)

        val callback = Recorder(create = true)
        val mode = webView.startActionMode(callback, ActionMode.TYPE_FLOATING)!!
        assertTrue(webView.isMenuShowing)
        assertTrue(page.wasOnPauseCalled())
        mode.menu.add(0, 1, 0, "Copy")
        mode.menu.performIdentifierAction(1, 0)
        mode.finish()
        assertFalse(webView.isMenuShowing)
        assertTrue(page.wasOnResumeCalled())
        // distinct() collapses callbacks that fire more than once, such as prepare or rect, while
        // keeping their first-seen order.
        assertEquals(listOf("create", "prepare", "rect", "click", "destroy"), callback.calls.distinct())

        // Even with SDK_INT forced to M, starting and then finishing a mode must leave the menu
        // flag clear.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        webView.startActionMode(Recorder(create = true), ActionMode.TYPE_FLOATING)!!.finish()
        assertFalse(webView.isMenuShowing)
    }
}
