/*
 * Adds keypoint output shape and format, defaulting to a 48 by 48 heatmap of 14 keypoints.
 */
package com.pelnorex.poseestimation

import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

class KeypointModelConfig : ModelConfig()
{
    var outputW: Int = 48
    var outputH: Int = 48
    var numberOfKeypoints: Int = 14
    var keypointMap: String = ""
    var outputType:OUTPUT_FORMAT = OUTPUT_FORMAT.HEATMAP
}
