/*
 * Pairs a variant label with an embedding vector, null until set.
 */
package com.pelnorex.poseestimation.mlModel

class ReferenceEmbedding {
  var variant: String = ""
  var embedding: FloatArray? = null

}
