/*
 * Frameworks a model can run on; TFLITE is the only one.
 */
package com.pelnorex.poseestimation.framework

enum class FRAMEWORK_TYPE {
    TFLITE
}
