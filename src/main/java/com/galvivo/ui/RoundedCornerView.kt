package com.galvivo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/** A frame whose content is clipped to rounded corners that scale with the screen. */
class RoundedCornerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Corner radius in pixels. */
    var cornerRadius: Float = 0f
        private set
    private val clip = Path()

    init {
        setWillNotDraw(false)
    }

    /**
     * Sets the radius to [cornerSize] on a screen whose side along [axis] (0 = width, 1 = height) measures
     * [referenceSize], scaled to this screen: for a 1756 px high screen, (1, 439f, 8.5f) gives 34 px.
     */
    fun setScaledCornerSize(axis: Int, referenceSize: Float, cornerSize: Float) {
        val metrics = resources.displayMetrics
        val side = if (axis == 0) metrics.widthPixels else metrics.heightPixels
        // The side becomes a Float before the division, so 1000 / 439f is about 2.28, not 2.
        cornerRadius = side / referenceSize * cornerSize
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // A zero or negative radius draws the children unclipped and skips building a path.
        if (cornerRadius <= 0f) {
            super.dispatchDraw(canvas)
            return
        }
        // The path is rebuilt on every draw because the view's size can change between frames.
        clip.reset()
        clip.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clip)
        super.dispatchDraw(canvas)
        // Restoring to the saved count removes the clip, so later drawing is not clipped.
        canvas.restoreToCount(save)
    }
}
