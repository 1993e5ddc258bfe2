/*
 * Adapts MainActivity.onTouchStateChanged into a (Boolean) -> Unit function object that forwards
 * each value.
 */
package com.galtetix

/** Bound reference to [MainActivity.onTouchStateChanged]. */
class TouchStateBinding(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.onTouchStateChanged(value)
    }
}
