package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Fades a view's colour between [startColor] and [endColor] over [durationMs]: the text colour of a TextView, the
 * tint of an ImageView, the background of any other view. Each call starts from the colour shown at that moment.
 */
class ColorAnimation(private val view: View, private val startColor: Int, private val endColor: Int, private val durationMs: Long) {
    private var current = startColor
    private var animator: ValueAnimator? = null

    init {
        // This is applied at once, so the view shows startColor before any animation runs.
        apply(startColor)
    }

    /** Towards [endColor] (pressed). */
    fun startChangeAnimation() = animateTo(endColor)

    /** Back towards [startColor] (released). */
    fun startReverseAnimation() = animateTo(startColor)

    private fun animateTo(target: Int) {
        // Cancelling leaves current at the last frame shown, so the next animation starts from
        // there without a jump.
        animator?.cancel()
        // When the view already shows the target colour, no animator is started.
        if (current == target) return
        // ofArgb blends each ARGB channel separately, so alpha fades along with the colour.
        animator = ValueAnimator.ofArgb(current, target).apply {
            duration = durationMs
            addUpdateListener { apply(it.animatedValue as Int) }
            start()
        }
    }

    private fun apply(color: Int) {
        current = color
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
            else -> view.setBackgroundColor(color)
        }
    }
}
