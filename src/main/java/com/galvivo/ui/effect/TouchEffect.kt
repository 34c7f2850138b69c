package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View

/** The shade laid over a pressed view when the caller names none. */
private val DEFAULT_TOUCH_COLOR = Color.argb(117, 0, 0, 0)

/**
 * Shades the view with [color] while it is pressed and runs [action] when it is clicked (a release inside the view,
 * or `performClick`).
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(color: Int = DEFAULT_TOUCH_COLOR, action: (View) -> Unit) {
    val shade = ColorDrawable(color)
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Bounds are set on every press because the view may have been resized since the
                // last one.
                shade.setBounds(0, 0, v.width, v.height)
                // The overlay draws over the content without touching the view's background or
                // children.
                v.overlay.add(shade)
            }
            // Cancel removes the shade too, so a drag that leaves the view does not keep it
            // shaded.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.overlay.remove(shade)
        }
        // Returning false lets the view's own handling go on, so the click listener still fires.
        false
    }
    setOnClickListener { action(it) }
}

/** The same effect for a view given as an argument. */
fun setTouchEffect(view: View, action: (View) -> Unit) = view.setTouchEffect(action = action)

/** Shows the view at [pressedAlpha] while it is pressed, at [normalAlpha] otherwise, and runs [action] on click. */
@SuppressLint("ClickableViewAccessibility")
fun View.setVisibleEffect(normalAlpha: Float, pressedAlpha: Float, action: (View) -> Unit) {
    alpha = normalAlpha
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.alpha = pressedAlpha
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = normalAlpha
        }
        // Returning false keeps the normal click handling, so action still runs on release.
        false
    }
    setOnClickListener { action(it) }
}
