/*
 * Per-pose tally: addCount adds one to the count, and addDuration adds to a running duration
 * total.
 */
package com.pelnorex.poseestimation.mlModel

class PoseReport(poseIndex: Int, poseName: String) {
  var poseName = ""
  var poseIndex = 0
  var poseCount = 0
  var poseDuration: Long = 0

  init {
    this.poseIndex = poseIndex
    this.poseName = poseName
  }

  fun addCount() {
    this.poseCount += 1
  }

  fun addDuration(duration: Long) {
    this.poseDuration += duration
  }
}
