package com.pelnorex.poseestimation.modeloutput

import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

/**
 * An output whose arrays the TensorFlow Lite interpreter fills, by output index.
 */
interface TfLiteModelOutput : ModelOutput {
  var outputType: OUTPUT_FORMAT?
  fun setOutputBuffer(outputs: MutableMap<Int, Any>)
}

/**
 * The peak of the body part's channel in a [batch][x][y][keypoint] heatmap, as (x, y, value); the
 * first cell wins a tie.
 */
fun getXYFromHeatmap(heatmap: Array<Array<Array<FloatArray>>>?, bodyPart: Int, outputW: Int, outputH: Int): Triple<Float, Float, Float> {
  var maxX = 0
  var maxY = 0
  var maxValue = heatmap!![0][0][0][bodyPart]
  for (x in 0 until outputW) {
	for (y in 0 until outputH) {
	  val value = heatmap[0][x][y][bodyPart]
	  if (value > maxValue) {
		maxValue = value
		maxX = x
		maxY = y
	  }
	}
  }
  return Triple(maxX.toFloat(), maxY.toFloat(), maxValue)
}

/**
 * The body part's argmax index x + y * w as (x, y, value).
 */
fun getXYFromArgmax(argmax: Pair<LongArray, FloatArray>?, bodyPart: Int, outputW: Int, outputH: Int): Triple<Float, Float, Float> {
  val index = argmax!!.first[bodyPart]
  return Triple((index % outputW).toFloat(), (index / outputW).toFloat(), argmax.second[bodyPart])
}
