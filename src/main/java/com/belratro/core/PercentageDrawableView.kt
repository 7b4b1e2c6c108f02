package com.belratro.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

/**
 * Shows a drawable clipped to a pie wedge that fills clockwise from 12 o'clock as the percentage
 * rises.
 */
class PercentageDrawableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var percentage: Float = 0f
    private var drawableResId: Int = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    fun setPercentage(percentage: Float) {
        this.percentage = percentage
        invalidate() // Request to redraw the view
    }

    fun setDrawableResId(resId: Int) {
        this.drawableResId = resId
        invalidate() // Request to redraw the view
    }

    /**
     * Draws nothing while drawableResId is left at 0.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Ensure non-null canvas
        if (canvas == null) return

        if (drawableResId == 0) return
        val drawable: Drawable = ContextCompat.getDrawable(context, drawableResId) ?: return

        // Define bounds for the drawable
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        drawable.bounds = rect.toRect()

        // Angle calculations
        val sweepAngle = percentage / 100 * 360f

        // Create the path
        path.reset()
        path.moveTo(rect.centerX(), rect.centerY())
        // Starting at -90 degrees puts the arc at the top. For 25, the sweep is 90 degrees, a
        // quarter wedge ending at 3 o'clock.
        path.arcTo(rect, -90f, sweepAngle)
        path.lineTo(rect.centerX(), rect.centerY())

        // Clip the drawable, except at a full circle, whose arc Path.arcTo would leave empty
        if (sweepAngle < 360f) canvas.clipPath(path)

        // Draw the drawable
        drawable.draw(canvas)
    }
}

// Converts the float rectangle to an integer one
fun RectF.toRect(): Rect {
    // Each edge is truncated toward zero, so 10.9 becomes 10.
    return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
}
