/*
 * Extends ModelConfig with settable comparator values, each starting from a fixed default.
 */
package com.pelnorex.poseestimation

class ComparatorModelConfig : ModelConfig() {
    var embeddingSize: Int = 256
    var embeddings: String = ""
    var modelOutputSize: Int = 258
    var ghostThreshold: Double = 0.0
    var exercises: String = ""
}
