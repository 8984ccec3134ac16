/*
 * Defines the shared contract for models that take a ModelOutput, evaluate it, report inference
 * attributes and write output to a file. It also supplies a factory that picks the implementation
 * from the config's type.
 */
package com.pelnorex.poseestimation.mlModel

import android.app.Activity
import com.pelnorex.poseestimation.ComparatorModelConfig
import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.RNPoseEstimationCameraView
import com.pelnorex.poseestimation.modeloutput.ModelOutput
import java.io.IOException

interface MLModel {
  fun evaluateModelOutput()
  fun setModelOutput(modelOutput: ModelOutput)
  fun getInferenceAttributes(): Map<String, Any>
  fun checkValidityOfTest(): Boolean
  @Throws(IOException::class)
  fun writeModelOutputToFile(fileName: String)
}

fun getMLModel(
	activity: Activity,
	modelConfig: ModelConfig,
	cameraView: RNPoseEstimationCameraView
): MLModel? {
  // KEYPOINT and COMPARISON need the matching config subclass, or the cast throws
  // ClassCastException. SEGMENTATION or any other type returns null.
  return when (modelConfig.type) {
	MODEL_TYPE.KEYPOINT -> KeypointModel(
		activity = activity,
		modelConfig = modelConfig as KeypointModelConfig,
		cameraView = cameraView
	)
	MODEL_TYPE.COMPARISON -> ComparisonModel(
		activity = activity,
		modelConfig = modelConfig as ComparatorModelConfig,
		cameraView = cameraView
	)
	else -> null
  }
}
