package com.pelnorex.poseestimation.mlModel

/**
 * Enum format of the model outputs
 *
 * heatmap: Model output is a list of 2D probability masks for keypoints, representing where a keypoint might be
 * Example: [x, y, heatmapval]
 *
 * argmax: Model output is a list of 1D array indexes -> where this index is [x + y * w] for heatmap of dimension [w,h]
 * Example: [(index, heatmapval)]
 */
enum class OUTPUT_FORMAT {
  HEATMAP,
  /**
   * ARGMAX fills two outputs, indices then values; HEATMAP fills one.
   */
  ARGMAX,
}
