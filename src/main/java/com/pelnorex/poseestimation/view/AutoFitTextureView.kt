package com.pelnorex.poseestimation.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A TextureView that measures itself to the aspect ratio set with [setAspectRatio], as large as fits
 * the space it is given.
 */
class AutoFitTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs) {
    private val aspectRatio = AspectRatio(this)

    fun setAspectRatio(width: Int, height: Int) {
        aspectRatio.set(width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val (width, height) = aspectRatio.fit(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }
}
