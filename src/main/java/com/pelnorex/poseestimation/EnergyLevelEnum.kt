package com.pelnorex.poseestimation

/**
 * Average energy above which the activity score rises by the level's number each second.
 */
enum class EnergyLevelEnum(val level: Double) {
    LEVEL1(1.0),
    LEVEL2(2.0),
    LEVEL3(4.0),
    LEVEL4(6.0),
    LEVEL5(8.0)
}
