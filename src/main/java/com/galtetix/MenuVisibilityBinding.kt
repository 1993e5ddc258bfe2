/*
 * Adapts MainActivity.onMenuVisibilityChanged into a (Boolean) -> Unit function object that
 * forwards each value.
 */
package com.galtetix

/** Bound reference to [MainActivity.onMenuVisibilityChanged]. */
class MenuVisibilityBinding(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.onMenuVisibilityChanged(value)
    }
}
