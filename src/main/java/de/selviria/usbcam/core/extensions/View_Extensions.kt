package de.selviria.usbcam.core.extensions

import android.view.View

/**
 * hide or show views and make them gone or invisible
 */
fun View.showView() {
    visibility = View.VISIBLE
}

fun View.hideView(makeGone : Boolean = false) {
    // INVISIBLE keeps the view's layout space; GONE releases it.
    visibility = if (makeGone) View.GONE else View.INVISIBLE
}
