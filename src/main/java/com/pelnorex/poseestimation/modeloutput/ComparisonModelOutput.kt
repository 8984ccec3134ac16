/*
 * Comparison model output that exposes its embedding as a float array.
 */
package com.pelnorex.poseestimation.modeloutput

interface ComparisonModelOutput : ModelOutput {
  fun getEmbeddingArray(): FloatArray
}
