package com.pelnorex.poseestimation.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.pelnorex.poseestimation.BodyPartEnum

/**
 * Draws the skeleton over the preview: the keypoints whose confidence is above the threshold, and
 * the lines between joints that are both shown. Points come in model output coordinates and are
 * scaled to the image size, then to the view.
 */
class DrawView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var imgWidth = 0
    private var imgHeight = 0
    private val aspectRatio = AspectRatio(this)
    /** The point of each body part (by ordinal) in image coordinates, or null when not shown. */
    val drawPoints: Array<PointF?> = arrayOfNulls(BodyPartEnum.values().size)
    private val pointPaint = Paint().apply { color = Color.YELLOW; style = Paint.Style.FILL }
    private val linePaint = Paint().apply { color = Color.CYAN; strokeWidth = 6f }

    fun setImgSize(width: Int, height: Int) {
        imgWidth = width
        imgHeight = height
        requestLayout()
    }

    fun setAspectRatio(width: Int, height: Int) {
        aspectRatio.set(width, height)
    }

    /**
     * points holds x, y and confidence rows; ratio is output size over input size.
     */
    fun setDrawPoint(points: Array<FloatArray>, ratio: Float, threshold: Double) {
        for (index in drawPoints.indices) {
            drawPoints[index] = if (points[2][index] > threshold) PointF(points[0][index] / ratio, points[1][index] / ratio) else null
        }
    }

    fun render() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (imgWidth == 0 || imgHeight == 0) {
            return
        }
        val scaleX = width.toFloat() / imgWidth
        val scaleY = height.toFloat() / imgHeight
        for ((from, to) in LINES) {
            val start = drawPoints[from.ordinal] ?: continue
            val end = drawPoints[to.ordinal] ?: continue
            canvas.drawLine(start.x * scaleX, start.y * scaleY, end.x * scaleX, end.y * scaleY, linePaint)
        }
        for (point in drawPoints) {
            if (point != null) {
                canvas.drawCircle(point.x * scaleX, point.y * scaleY, 8f, pointPaint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val (width, height) = aspectRatio.fit(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    companion object {
        /** The joints joined by a line. */
        val LINES = arrayOf(
            BodyPartEnum.top to BodyPartEnum.neck,
            BodyPartEnum.neck to BodyPartEnum.leftShoulder,
            BodyPartEnum.neck to BodyPartEnum.rightShoulder,
            BodyPartEnum.leftShoulder to BodyPartEnum.leftElbow,
            BodyPartEnum.leftElbow to BodyPartEnum.leftWrist,
            BodyPartEnum.rightShoulder to BodyPartEnum.rightElbow,
            BodyPartEnum.rightElbow to BodyPartEnum.rightWrist,
            BodyPartEnum.neck to BodyPartEnum.leftHip,
            BodyPartEnum.neck to BodyPartEnum.rightHip,
            BodyPartEnum.leftHip to BodyPartEnum.leftKnee,
            BodyPartEnum.leftKnee to BodyPartEnum.leftAnkle,
            BodyPartEnum.rightHip to BodyPartEnum.rightKnee,
            BodyPartEnum.rightKnee to BodyPartEnum.rightAnkle
        )
    }
}
