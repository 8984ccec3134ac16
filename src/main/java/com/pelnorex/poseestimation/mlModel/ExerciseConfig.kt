/*
 * Mutable per-exercise settings with defaults; poses and order stay null until assigned.
 */
package com.pelnorex.poseestimation.mlModel

class ExerciseConfig {
  var poses: Array<String>? = null
  var order: Array<Int>? = null
  var timeout = 0
  var minDuration: Int = 5
  var repThreshold: Double = 0.7
  var type: String = ""
  var effortScore: Int = 0
}
