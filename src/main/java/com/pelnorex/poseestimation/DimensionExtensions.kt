/*
 * Converts dp and sp values to whole pixels using the display density, with View forms that use
 * the view's own context.
 */
package com.pelnorex.poseestimation

import android.content.Context
import android.view.View

/**
 * toInt truncates rather than rounds, so 10 dp at density 2.75 gives 27.5 and becomes 27 px.
 */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
/**
 * scaledDensity also includes the user's font size setting.
 */
fun Context.sp(value: Int): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun Context.sp(value: Float): Int = (value * resources.displayMetrics.scaledDensity).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = context.dip(value)
fun View.sp(value: Int): Int = context.sp(value)
fun View.sp(value: Float): Int = context.sp(value)
