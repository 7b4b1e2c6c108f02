/*
 * Captures a handwritten signature as one Path and draws it inside a white rounded card with a
 * grey border. Touch events extend the Path: a press starts a new subpath, and moves and releases
 * add line segments through every batched point. Each touch then redraws only a padded box around
 * the newest segment. lastTouchX/lastTouchY and dirtyRect carry the previous point from one event
 * to the next. The bitmap property redraws the enclosing layout into a fixed 500x500 image.
 */
package com.belratro.delivery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

class SignatureView : View {

    companion object {
        const val STROKE_WIDTH = 4f
        /**
         * Padding in pixels added around dirtyRect when invalidating. The drawn width is
         * STROKE_WIDTH divided by density, so at density 2 the stroke is 2px wide.
         */
        const val HALF_STROKE_WIDTH = STROKE_WIDTH / 2
    }

    /**
     * signatureLayout is the view that the bitmap property scales and draws. onTouchExtra runs
     * after every handled touch except a press, and onClearExtra runs after clear().
     */
    constructor(
        context: Context?,
        signatureLayout: LinearLayout,
        attrs: AttributeSet?,
        onTouchExtra: (() -> Unit)? = null,
        onClearExtra: (() -> Unit)? = null
    ) : super(context, attrs) {
        this.signatureLayout = signatureLayout
        this.onTouchExtra = onTouchExtra
        this.onClearExtra = onClearExtra
        bgPaint.color = Color.WHITE
        bgPaint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        // Dividing by density makes the stroke thinner on denser screens, for example 4 / 3 ≈
        // 1.33px at density 3.
        paint.strokeWidth = STROKE_WIDTH / resources.displayMetrics.density

        // The !! throws NullPointerException here when a null context is passed, even though the
        // parameter type allows it.
        borderPaint.color = context!!.getColor(R.color.dark_grey)
        borderPaint.style = Paint.Style.STROKE
        // 1dp border, which is 3px at density 3.
        borderPaint.strokeWidth = 1 * resources.displayMetrics.density
    }

    private val signatureLayout: LinearLayout

    private val bgPaint = Paint()
    private val paint = Paint()
    private val path = Path()
    private val roundedRectPath = Path() // Path for the rounded rectangle
    private val borderPaint = Paint() // Paint for the border of the rounded rectangle
    /**
     * At density 3 this gives 96px.
     */
    private val cornerRadius = 32 * resources.displayMetrics.density // 32dp corner radius
    /**
     * Bounding box of the previous and the current touch point, set by resetDirtyRect.
     */
    val dirtyRect = RectF()
    private val bgRect = RectF() // Define a rect for background drawing
    var lastTouchX = 0f
    var lastTouchY = 0f

    /**
     * Only the strokes are removed; lastTouchX/lastTouchY and dirtyRect keep their old values.
     */
    fun clear() {
        path.reset()
        invalidate()
        onClearExtra?.invoke()
    }

    /**
     * Example: last point (10,50) and event (30,20) give left 10, right 30, top 20, bottom 50.
     */
    private fun resetDirtyRect(eventX: Float, eventY: Float) {
        dirtyRect.left = min(lastTouchX, eventX)
        dirtyRect.right = max(lastTouchX, eventX)
        dirtyRect.top = min(lastTouchY, eventY)
        dirtyRect.bottom = max(lastTouchY, eventY)
    }

    override fun onDraw(canvas: Canvas) {
        // Define the rect for background drawing
        bgRect.set(0f, 0f, width.toFloat(), height.toFloat())

        // The rounded outline is rebuilt on every draw, so it follows the current width and
        // height.
        roundedRectPath.reset()
        roundedRectPath.addRoundRect(
            bgRect,
            cornerRadius,
            cornerRadius,
            Path.Direction.CW
        )
        // Clipping keeps the background and the strokes inside the rounded corners. The border is
        // drawn after restore(), so half of its stroke is not cut off by the clip.
        canvas.save()
        canvas.clipPath(roundedRectPath)

        // Draw the background within the clipped path
        canvas.drawRect(bgRect, bgPaint)

        // Draw the signature path
        canvas.drawPath(path, paint)

        // Restore the canvas to undo the clipping
        canvas.restore()

        // Draw the border
        canvas.drawPath(roundedRectPath, borderPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val eventX = event.x
        val eventY = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops ancestors such as scroll containers from taking over the gesture until the
                // finger lifts.
                parent.requestDisallowInterceptTouchEvent(true)
                // moveTo starts a separate subpath, so a new stroke is not joined to the end of
                // the previous one.
                path.moveTo(eventX, eventY)
                lastTouchX = eventX
                lastTouchY = eventY
                // Returning true here keeps the rest of the gesture coming to this view. The press
                // itself triggers no invalidation and no onTouchExtra.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                resetDirtyRect(eventX, eventY)

                // Replay the batched historical points before the current one.
                val historySize = event.historySize
                // Android batches intermediate samples into one MOVE event. Drawing each of them
                // keeps fast curves from turning into straight chords.
                for (i in 0 until historySize) {
                    val historicalX = event.getHistoricalX(i)
                    val historicalY = event.getHistoricalY(i)
                    path.lineTo(historicalX, historicalY)
                }
                path.lineTo(eventX, eventY)
            }
            MotionEvent.ACTION_UP -> {
                resetDirtyRect(eventX, eventY)
                // Connect the line to the final touch point.
                path.lineTo(eventX, eventY)
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }

        // Include some padding to ensure nothing is clipped
        invalidate(
            (dirtyRect.left - HALF_STROKE_WIDTH).toInt(),
            (dirtyRect.top - HALF_STROKE_WIDTH).toInt(),
            (dirtyRect.right + HALF_STROKE_WIDTH).toInt(),
            (dirtyRect.bottom + HALF_STROKE_WIDTH).toInt()
        )

        // Stored so the next event's dirty box starts from this point.
        lastTouchX = eventX
        lastTouchY = eventY

        onTouchExtra?.invoke()

        return true
    }

    private val onTouchExtra: (() -> Unit)?
    private val onClearExtra: (() -> Unit)?

    val bitmap: Bitmap
        get() {
            // The output is always 500x500. A 250x100 layout is scaled by 2 horizontally and 5
            // vertically, so the aspect ratio is not kept.
            val returnedBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
            val widthScale = 500f / signatureLayout.width
            val heightScale = 500f / signatureLayout.height
            val matrix = Matrix()
            matrix.setScale(widthScale, heightScale, 0f, 0f)
            val canvas = Canvas(returnedBitmap)
            canvas.setMatrix(matrix)
            canvas.drawBitmap(returnedBitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

            // The background is painted first, white when the layout has none. The layout then
            // draws its children, including this view, on top.
            val bgDrawable: Drawable? = signatureLayout.background
            if (bgDrawable != null) {
                bgDrawable.draw(canvas)
            } else {
                canvas.drawColor(Color.WHITE)
            }

            signatureLayout.draw(canvas)

            val byteStream = ByteArrayOutputStream()
            returnedBitmap.compress(Bitmap.CompressFormat.PNG, 90, byteStream)
            // Each read of the property builds a new bitmap.
            return returnedBitmap
        }
}
