package com.pelnorex.poseestimation.view

import android.view.View
import android.view.View.MeasureSpec

/**
 * The aspect ratio a view measures itself to: the largest size of the ratio that fits the measure
 * specs; with no ratio set, the whole of them.
 */
internal class AspectRatio(private val view: View) {
    private var ratioWidth = 0
    private var ratioHeight = 0

    fun set(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        view.requestLayout()
    }

    fun fit(widthMeasureSpec: Int, heightMeasureSpec: Int): Pair<Int, Int> {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        return when {
            ratioWidth == 0 || ratioHeight == 0 -> width to height
            width < height * ratioWidth / ratioHeight -> width to width * ratioHeight / ratioWidth
            else -> height * ratioWidth / ratioHeight to height
        }
    }
}
