/*
 * Hooks the library into React Native with one native module and one camera view manager, each
 * built from the application context the package receives.
 */
package com.pelnorex.poseestimation

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class RNPoseEstimationPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return mutableListOf(RNPoseEstimationModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    // Arrays.asList returns a fixed-size list, so adding to the returned list throws
    // UnsupportedOperationException.
    return Arrays.asList<ViewManager<*, *>>(RNPoseEstimationCameraViewManager(reactContext))
  }
}
