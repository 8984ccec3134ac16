/*
 * Owns a single-row buffer sized by the config's modelOutputSize and registers it as output 0
 * through setOutputBuffer. It returns that same row as the embedding, and outputType stays null.
 */
package com.pelnorex.poseestimation.modeloutput

import com.pelnorex.poseestimation.ComparatorModelConfig
import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

class ComparisonTfLiteModelOutput(modelConfig: ComparatorModelConfig) : ComparisonModelOutput,
	TfLiteModelOutput {

  override var outputType: OUTPUT_FORMAT? = null

  var size: Int = modelConfig.modelOutputSize
  var modelOutput: Array<FloatArray>? = Array(1) { FloatArray(size) }

  override fun setOutputBuffer(outputs: MutableMap<Int, Any>) {
	outputs[0] = this.modelOutput as Array<FloatArray>
  }

  override fun getEmbeddingArray(): FloatArray {
	return modelOutput!![0] // batch size 1
  }

}
