package com.pelnorex.poseestimation.modeloutput

import java.util.ArrayList

class KeypointTfLiteModelOutputTest {

  // <editor-fold desc="Test Variables" defaultstate="collapsed">
  var numKeypoints: Int = 5 // number of keypoints
  var imageW: Int = 5
  var imageH: Int = 5
  var testKeypoints: ArrayList<Triple<Float, Float, Float>>? = null // <-- ground truth

  var heatMap: Array<Array<Array<FloatArray>>>? = null // for test data

  var argMax: Pair<LongArray, FloatArray>? =
	null // for test data

  // </editor-fold>

  fun setup() {
	// setup testKeypoints <-- these are the ground truths (x, y, probability)
	testKeypoints = ArrayList<Triple<Float, Float, Float>>(numKeypoints)

	// define heatmap
	heatMap = Array(1) {
	  // Same [batch][x][y][keypoint] layout as KeypointTfLiteModelOutput's heatmap buffer.
	  Array(imageW) {
		Array(imageH) {
		  FloatArray(numKeypoints)
		}
	  }
	}

	argMax = Pair(
		LongArray(numKeypoints),
		FloatArray(numKeypoints)
	)

	// this just generates ground truth keypoints at (i, i) with probability 1 / i.
	for (i in 0 until numKeypoints) {
	  // Keypoint i sits at (i, i), which stays inside the 5x5 grid for i below 5.
	  val triple: Triple<Float, Float, Float> = Triple(
		  first = i.toFloat(),
		  second = i.toFloat(),
		  third = 1.0f / i.toFloat()
	  )
	  testKeypoints!!.add(triple)
	}

	// setup heatmap data based on the testkeypoints
	for (i_kp in 0 until numKeypoints) {
	  // set all heatmap positions on this to a low probability
	  for (j_x in 0 until imageW) {
		for (k_y in 0 until imageH) {
		  // Background is 1 / (5 + 1) ≈ 0.167 on every cell, so a marked peak must exceed it to be
		  // the maximum; keypoint 4 uses 0.25.
		  heatMap!![0][j_x][k_y][i_kp] = 1.0f / (numKeypoints + 1)
		}
	  }

	  // mark the test keypoint with its probability on the heatmap
	  val triple = testKeypoints!![i_kp]
	  // Float coordinates truncate to grid indices.
	  val x: Int = triple.first.toInt()
	  val y: Int = triple.second.toInt()
	  val p: Float = triple.third

	  // heatmap
	  heatMap!![0][x][y][i_kp] = p
	}

	// fill the argmax data with the corresponding keypoints and probabilities from testKeypoints
	for (i_kp in 0 until numKeypoints) {
	  // Keypoint 3 at (3, 3) encodes as 3 + 3 * 5 = 18.
	  val triple = testKeypoints!![i_kp]
	  val x: Int = triple.first.toInt()
	  val y: Int = triple.second.toInt()
	  val p: Float = triple.third

	  // argmax equation = x + y * w.
	  val argmax = x + y * imageW

	  // add the argmax data and the probability
	  argMax!!.first[i_kp] = argmax.toLong()
	  argMax!!.second[i_kp] = p
	}
  }

  /**
   * Calls setup again so this test starts from freshly built data.
   */
  fun testHeatMapInference() {
	// Arrange
	setup()

	// Act & Assert
	// The output keypoints should equal the test keypoints
	for (i in 0 until numKeypoints) {
	  // actual is the function result
	  val expected = testKeypoints!![i]
	  // Each keypoint has its own channel, so the peaks never overlap.
	  val actual = getXYFromHeatmap(
		  heatMap,
		  i,
		  imageW,
		  imageH
	  )
	  assert(actual.first == expected.first)
	  assert(actual.second == expected.second)
	  assert(actual.third == expected.third)
	}
  }

  /**
   * Uses the same ground truth as the heatmap test, so both formats must decode identically.
   */
  fun testArgmaxInference() {
	// Arrange
	setup()

	// Act & Assert
	// The output keypoints should equal the test keypoints
	for (i in 0 until numKeypoints) {
	  // actual is the function result
	  val expected = testKeypoints!![i]
	  val actual = getXYFromArgmax(
		  argMax,
		  i,
		  imageW,
		  imageH
	  )
	  assert(actual.first == expected.first)
	  assert(actual.second == expected.second)
	  assert(actual.third == expected.third)
	}
  }
}
