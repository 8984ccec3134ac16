/*
 * Model kinds; getMLModel builds models only for KEYPOINT and COMPARISON.
 */
package com.pelnorex.poseestimation.mlModel

enum class MODEL_TYPE {
  KEYPOINT,
  SEGMENTATION,
  COMPARISON
}
