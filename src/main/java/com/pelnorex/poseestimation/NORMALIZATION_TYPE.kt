package com.pelnorex.poseestimation

/**
 * Range the model expects its input values in: 0..255 as read, 0..1 or -1..1.
 */
enum class NORMALIZATION_TYPE {
    RANGE_O_255,
    RANGE_0_1,
    RANGE_1_1
}
