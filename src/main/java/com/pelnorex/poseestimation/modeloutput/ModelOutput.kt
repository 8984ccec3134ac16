package com.pelnorex.poseestimation.modeloutput

import com.pelnorex.poseestimation.ComparatorModelConfig
import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.framework.FRAMEWORK_TYPE
import com.pelnorex.poseestimation.mlModel.MODEL_TYPE

/**
 * The buffers a framework writes its results into and a model reads them from.
 */
interface ModelOutput

/**
 * The output of the model type for the framework; null for a type without one.
 */
fun getModelOutput(frameworkType: FRAMEWORK_TYPE, modelType: MODEL_TYPE, modelConfig: ModelConfig): ModelOutput? {
  return when (frameworkType) {
	FRAMEWORK_TYPE.TFLITE -> when (modelType) {
	  MODEL_TYPE.KEYPOINT -> KeypointTfLiteModelOutput(modelConfig as KeypointModelConfig)
	  MODEL_TYPE.COMPARISON -> ComparisonTfLiteModelOutput(modelConfig as ComparatorModelConfig)
	  else -> null
	}
  }
}
