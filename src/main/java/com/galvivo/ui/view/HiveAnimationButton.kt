/*
 * Press feedback and the click run in one path: a touch down starts a 100 ms shrink to 85% scale,
 * and an up or cancel starts a 100 ms return to full size. The event then goes on to
 * AppCompatImageView's own handling, which calls performClick when a press is released inside the
 * view. performClick does the standard click work first and then calls the single stored listener.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image button that shrinks while pressed and springs back on release; a release inside it (or `performClick`)
 * calls the [OnClickedListener].
 */
class HiveAnimationButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun interface OnClickedListener {
        fun onClick()
    }

    private var onClickedListener: OnClickedListener? = null

    init {
        // An ImageView is not clickable by default; without this, the base onTouchEvent would not
        // consume the press and would never call performClick.
        isClickable = true
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    fun setOnClickedListener(listener: OnClickedListener) {
        onClickedListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION_MS).start()
            // Cancel is handled too, so a gesture taken over by a parent still restores full size.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS).start()
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        onClickedListener?.onClick()
        // Always reports the click as handled, even when no listener is set.
        return true
    }

    private companion object {
        const val PRESSED_SCALE = 0.85f
        const val DURATION_MS = 100L
    }
}
