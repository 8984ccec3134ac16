package com.pelnorex.poseestimation

/**
 * Compile-time switches; const vals are inlined wherever they are read.
 */
const val WRITE_IMAGES_TO_FILE = true
const val WRITE_DATA_TO_FILE = true
