/*
 * Keypoint output that gives an (x, y, score) triple per body part, or null.
 */
package com.pelnorex.poseestimation.modeloutput

interface KeypointModelOutput : ModelOutput {
  fun getXY(bodyPart: Int): Triple<Float, Float, Float>?
}
