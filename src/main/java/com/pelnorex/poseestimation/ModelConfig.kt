/*
 * Mutable settings read by the classifier and framework: input size (192 by 192 by default),
 * normalization, channel order, model type and whether periodic validity tests run.
 */
package com.pelnorex.poseestimation

import com.pelnorex.poseestimation.mlModel.MODEL_TYPE

open class ModelConfig
{
    var copyBorder: Boolean = false
    var testRuns:Boolean = false
    var threshold:Double = 0.0
    var identifier:String = ""
    var inputW:Int = 192
    var inputH:Int = 192
    var tfliteModelPath:String = ""
    var tfLiteDownloadUrl:String = ""
    var normalizationType: NORMALIZATION_TYPE = NORMALIZATION_TYPE.RANGE_O_255
    var inputFormat: INPUT_FORMAT = INPUT_FORMAT.BGR
    var type:MODEL_TYPE = MODEL_TYPE.KEYPOINT



}
