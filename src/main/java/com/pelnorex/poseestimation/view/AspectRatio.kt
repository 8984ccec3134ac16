package com.pelnorex.poseestimation.view

import android.view.View.MeasureSpec

/**
 * The largest size of the ratio ratioWidth:ratioHeight that fits the measure specs; with no ratio
 * set, the whole of them.
 */
internal fun fitToAspectRatio(widthMeasureSpec: Int, heightMeasureSpec: Int, ratioWidth: Int, ratioHeight: Int): Pair<Int, Int> {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    return when {
        ratioWidth == 0 || ratioHeight == 0 -> width to height
        width < height * ratioWidth / ratioHeight -> width to width * ratioHeight / ratioWidth
        else -> height * ratioWidth / ratioHeight to height
    }
}
