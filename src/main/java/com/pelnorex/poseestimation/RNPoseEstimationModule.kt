/*
 * Registers an empty native module under the name RNPoseEstimation; it exposes no methods to JS.
 */
package com.pelnorex.poseestimation

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class RNPoseEstimationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "RNPoseEstimation"
}
