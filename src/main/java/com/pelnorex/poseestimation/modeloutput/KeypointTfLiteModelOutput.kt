/*
 * Preallocates both a heatmap buffer and a pair of argmax arrays for a keypoint model. The
 * config's outputType then chooses which buffer setOutputBuffer registers and which decoder getXY
 * reads. A null outputType registers nothing and makes getXY return null.
 */
package com.pelnorex.poseestimation.modeloutput

import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

class KeypointTfLiteModelOutput(modelConfig: KeypointModelConfig) : KeypointModelOutput,
	TfLiteModelOutput {
  override var outputType: OUTPUT_FORMAT? = OUTPUT_FORMAT.HEATMAP

  var outputW: Int = modelConfig.outputW
  var outputH: Int = modelConfig.outputH

  // buffer variables
  var modelHeatmap: Array<Array<Array<FloatArray>>>? =
	Array(1) {
	  // Shaped [1][outputW][outputH][numberOfKeypoints], width before height, with one score per
	  // keypoint per cell.
	  Array(outputW) {
		Array(outputH) {
		  FloatArray(modelConfig.numberOfKeypoints)
		}
	  }
	}

  // argmax
  var modelArgmax: Pair<LongArray, FloatArray>? =
	Pair(
		LongArray(modelConfig.numberOfKeypoints),
		FloatArray(modelConfig.numberOfKeypoints)
	)

  init {
	this.outputType = modelConfig.outputType
  }

  override fun setOutputBuffer(outputs: MutableMap<Int, Any>) {
	when (this.outputType) {
	  OUTPUT_FORMAT.HEATMAP -> {
		outputs[0] = this.modelHeatmap as Any
	  }
	  // Argmax fills two outputs, flat indices at 0 and scores at 1, with one slot per keypoint.
	  OUTPUT_FORMAT.ARGMAX -> {
		// argmax
		outputs[0] = this.modelArgmax!!.first
		outputs[1] = this.modelArgmax!!.second
	  }
	  else -> {}
	}
  }

  override fun getXY(bodyPart: Int): Triple<Float, Float, Float>? {
	return when (this.outputType) {
	  OUTPUT_FORMAT.HEATMAP -> getXYFromHeatmap(
		  this.modelHeatmap,
		  bodyPart,
		  outputW,
		  outputH
	  )
	  OUTPUT_FORMAT.ARGMAX -> getXYFromArgmax(
		  this.modelArgmax,
		  bodyPart,
		  outputW,
		  outputH
	  )
	  else -> null
	}
  }
}
