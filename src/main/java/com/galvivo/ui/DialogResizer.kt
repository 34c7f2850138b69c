/*
 * Shrinks a dialog's content view to the window's visible area when the visible frame changes, for
 * example when a soft keyboard opens. stop removes the global layout listener that start adds and
 * restores the full root height.
 */
package com.galvivo.ui

import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class DialogResizer(val dialog: Dialog) {
    /**
     * The dialog's content view must already be set when this object is constructed.
     */
    private val mChildOfContent: View = dialog.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var visibleHeightPrevious: Int = 0

    var observer: ViewTreeObserver = mChildOfContent.viewTreeObserver
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            resizeChildOfContent()
        }
    }

    /**
     * Resizes once immediately, then re-fetches the observer if the cached one is no longer alive,
     * because a dead observer cannot take listeners.
     */
    fun start() {
        resizeChildOfContent()
        if (!observer.isAlive) {
            observer = mChildOfContent.viewTreeObserver
        }
        observer.addOnGlobalLayoutListener(listener)
    }

    fun stop() {
        if (!observer.isAlive) {
            observer = mChildOfContent.viewTreeObserver
        }
        observer.removeOnGlobalLayoutListener(listener)

        val rootViewHeight = mChildOfContent.rootView.height
        mChildOfContent.layoutParams.height = rootViewHeight
        mChildOfContent.requestLayout()
        visibleHeightPrevious = rootViewHeight
    }

    private fun resizeChildOfContent() {
        val visibleFrame = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(visibleFrame)
        val visibleHeightNow   = visibleFrame.height()
        // Comparing with the last applied height avoids requesting a layout on every layout pass.
        if (visibleHeightNow != visibleHeightPrevious) {
            val rootViewHeight = mChildOfContent.rootView.height
            // The root is not laid out yet. visibleHeightPrevious is left unchanged, so the next
            // layout pass tries again.
            if (rootViewHeight == 0) return

            val heightDifference = rootViewHeight - visibleHeightNow
            // With a root of 2000 and a visible height of 1200, the difference of 800 exceeds 500,
            // so the height becomes 1200.
            if (heightDifference > (rootViewHeight / 4)) {
                // keyboard probably just became visible
                mChildOfContent.layoutParams.height = rootViewHeight - heightDifference
            } else {
                // keyboard probably just became hidden
                mChildOfContent.layoutParams.height = visibleHeightNow
            }
            mChildOfContent.requestLayout()
            visibleHeightPrevious = visibleHeightNow
        }
    }
}
