/*
 * Lists the body points a pose can contain and turns a name string into one of those points.
 */
package com.pelnorex.poseestimation

enum class BodyPartEnum {
    nose,
    leftEye,
    rightEye,
    leftEar,
    rightEar,
    leftShoulder,
    rightShoulder,
    leftElbow,
    rightElbow,
    leftWrist,
    rightWrist,
    leftHip,
    rightHip,
    leftKnee,
    rightKnee,
    leftAnkle,
    rightAnkle,
    center,
    neck,
    top
}

/**
 * valueOf needs the exact, case-sensitive constant name, such as "leftEye"; any other string
 * throws IllegalArgumentException.
 */
fun mapper(bodyPart: String): BodyPartEnum {
    return BodyPartEnum.valueOf(bodyPart)
}
