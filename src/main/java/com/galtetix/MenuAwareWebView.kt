/*
 * A WebView that reports, through two optional listeners, whether a selection menu is probably
 * showing and whether a finger is down. Touch events arm a long-press timer whose expiry marks the
 * menu as showing, and action modes started through the view set a second flag that their
 * destruction clears. Both flags feed refreshMenuState, which notifies only on a change. A delayed
 * fallback clears a long press that no action mode ever took over, and all timers run on the
 * main-looper handler.
 */
package com.galtetix

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import kotlin.math.abs

class MenuAwareWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    var onMenuVisibilityChanged: ((Boolean) -> Unit)? = null
    var isMenuShowing: Boolean = false
        private set
    var onTouchStateChanged: ((Boolean) -> Unit)? = null
    var isUserTouching: Boolean = false
        private set

    private companion object {
        const val RESUME_FALLBACK_MS = 1500L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The delay comes from the system default, so detection matches the platform's own long-press
     * timing.
     */
    private val longPressTimeoutMs: Long = ViewConfiguration.getLongPressTimeout().toLong()
    /**
     * Moving farther than this many pixels from the down point cancels the pending long-press
     * timer.
     */
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var longPressDetected = false
    private var actionModeShowing = false

    /**
     * Runs after the finger has held still for longPressTimeoutMs, and marks the menu as showing
     * even before any action mode starts.
     */
    private val longPressTimeout = Runnable {
        longPressTimerArmed = false
        longPressDetected = true
        refreshMenuState()
    }

    // Fallback: clears a detected long press if no dismissal callback arrives,
    // so the menu state cannot stay "showing" indefinitely.
    private val resumeFallback = Runnable {
        longPressDetected = false
        refreshMenuState()
    }

    /**
     * Either flag counts as showing, and the listener fires only on a real change: if a long press
     * sets true and an action mode then also sets true, it is notified once.
     */
    private fun refreshMenuState() {
        val showing = longPressDetected || actionModeShowing
        if (showing == isMenuShowing) return
        isMenuShowing = showing
        onMenuVisibilityChanged?.invoke(showing)
    }

    private fun setTouching(touching: Boolean) {
        if (touching == isUserTouching) return
        isUserTouching = touching
        onTouchStateChanged?.invoke(touching)
    }

    override fun onDetachedFromWindow() {
        mainHandler.removeCallbacks(longPressTimeout)
        mainHandler.removeCallbacks(resumeFallback)
        longPressTimerArmed = false
        super.onDetachedFromWindow()
    }

    /**
     * True while longPressTimeout is posted, so that ACTION_MOVE cancels it only once.
     */
    private var longPressTimerArmed = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // Each new touch drops the previous long press, although an open action mode still
                // keeps the menu reported as showing.
                longPressDetected = false
                refreshMenuState()
                setTouching(true)
                mainHandler.removeCallbacks(resumeFallback)
                mainHandler.removeCallbacks(longPressTimeout)
                // The earlier removeCallbacks means this replaces a pending timer instead of
                // stacking a second one.
                mainHandler.postDelayed(longPressTimeout, longPressTimeoutMs)
                longPressTimerArmed = true
            }
            MotionEvent.ACTION_MOVE -> {
                // With touchSlop 8 and a down point at x=100, a move to x=109 (distance 9) disarms
                // the timer, while x=108 (distance 8) does not.
                if (longPressTimerArmed &&
                    (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop)) {
                    longPressTimerArmed = false
                    mainHandler.removeCallbacks(longPressTimeout)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mainHandler.removeCallbacks(longPressTimeout)
                longPressTimerArmed = false
                setTouching(false)
                // After a long press the menu stays reported as showing once the finger lifts,
                // until an action mode's destruction or the 1500 ms fallback clears it.
                if (longPressDetected) {
                    // Recover automatically if no dismissal callback arrives.
                    mainHandler.removeCallbacks(resumeFallback)
                    mainHandler.postDelayed(resumeFallback, RESUME_FALLBACK_MS)
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        // The callback is wrapped on API 23 and later, where ActionMode.Callback2 exists. Earlier
        // versions get the caller's callback as is.
        val wrappedCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActionModeObserver(callback)
        } else {
            callback
        }
        val mode = super.startActionMode(wrappedCallback, type)
        // A null mode means no action mode was started, so only the long-press flag can keep the
        // menu showing.
        actionModeShowing = mode != null
        // The started action mode now governs the menu state, and its destruction resets the flags
        // instead of the fallback.
        mainHandler.removeCallbacks(resumeFallback)
        refreshMenuState()
        return mode
    }

    /**
     * Passes every callback through to the caller's callback and adds a state reset when the mode
     * ends.
     */
    inner class ActionModeObserver(
        private val delegate: ActionMode.Callback
    ) : ActionMode.Callback2() {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean =
            delegate.onActionItemClicked(mode, item)

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean =
            delegate.onCreateActionMode(mode, menu)

        /**
         * The delegate runs first, then all flags and pending timers are cleared so that the
         * listener sees the menu as hidden.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            delegate.onDestroyActionMode(mode)
            actionModeShowing = false
            longPressDetected = false
            longPressTimerArmed = false
            mainHandler.removeCallbacks(longPressTimeout)
            mainHandler.removeCallbacks(resumeFallback)
            refreshMenuState()
        }

        /**
         * Forwarded only when the wrapped callback is itself a Callback2; otherwise outRect is
         * left unchanged.
         */
        override fun onGetContentRect(mode: ActionMode?, view: View?, outRect: Rect?) {
            (delegate as? ActionMode.Callback2)?.onGetContentRect(mode, view, outRect)
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean =
            delegate.onPrepareActionMode(mode, menu)
    }
}
