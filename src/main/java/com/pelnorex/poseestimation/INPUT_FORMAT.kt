package com.pelnorex.poseestimation

/**
 * Channel order of the model input.
 */
enum class INPUT_FORMAT {
    BGR,
    RGB
}
