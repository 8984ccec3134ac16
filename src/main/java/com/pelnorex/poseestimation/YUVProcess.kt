package com.pelnorex.poseestimation

class YUVProcess {
  companion object {
    /**
     * Log tag; this constant is the only thing the class holds.
     */
    const val TAG = "YUVProcess"
  }
}
