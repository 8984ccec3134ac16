package com.pelnorex.poseestimation.mlModel

import android.app.Activity
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelnorex.poseestimation.ComparatorModelConfig
import com.pelnorex.poseestimation.RNPoseEstimationCameraView
import com.pelnorex.poseestimation.Utils
import com.pelnorex.poseestimation.modeloutput.ComparisonModelOutput
import com.pelnorex.poseestimation.modeloutput.ModelOutput

/**
 * Matches each frame's embedding to the reference poses of the current exercise, counting reps
 * (poses reached in the exercise's order) and held poses.
 * @param activity: Activity
 * @param modelConfig: ComparatorModelConfig, with the reference embeddings by pose name and the
 * exercises by name, both as JSON
 * @param cameraView: RNPoseEstimationCameraView, which sends onRepComplete and onPoseComplete
 */
class ComparisonModel(private val activity: Activity, private val modelConfig: ComparatorModelConfig, private val cameraView: RNPoseEstimationCameraView) :
  MLModel {

  private var modelOutput: ComparisonModelOutput? = null
  private val referenceEmbeddings: Map<String, Array<ReferenceEmbedding>> =
    if (modelConfig.embeddings == "") HashMap() else Gson().fromJson(modelConfig.embeddings, TypeToken.getParameterized(Map::class.java, String::class.java, Array<ReferenceEmbedding>::class.java).type)
  private val exercises: Map<String, ExerciseConfig> =
    if (modelConfig.exercises == "") HashMap() else Gson().fromJson(modelConfig.exercises, TypeToken.getParameterized(Map::class.java, String::class.java, ExerciseConfig::class.java).type)

  var poseReports: Array<PoseReport> = arrayOf()
  var repCount = 0
  private var orderPosition = 0
  private var lastStepPose = -1
  private var repStartTime: Long = 0
  private var matchedPose = -1
  private var similarity = 0.0
  private var heldPose = -1
  private var heldSince: Long = 0
  private var heldReported = false
  private var lastFrameTime: Long = 0
  private var embedding = FloatArray(0)
  private val outputAttributes: HashMap<String, Any> = HashMap()

  /** The exercise whose poses are matched; choosing one starts its counts afresh. */
  var exercise: String = ""
    set(value) {
      field = value
      val config = exercises[value]
      poseReports = Array(config?.poses?.size ?: 0) { PoseReport(it, config!!.poses!![it]) }
      repCount = 0
      orderPosition = 0
      lastStepPose = -1
      matchedPose = -1
      heldPose = -1
    }

  override fun setModelOutput(modelOutput: ModelOutput) {
    this.modelOutput = modelOutput as ComparisonModelOutput
  }

  override fun evaluateModelOutput() {
    embedding = modelOutput!!.getEmbeddingArray().copyOf(modelConfig.embeddingSize)
    val now = SystemClock.uptimeMillis()
    val frameTime = if (lastFrameTime == 0L) 0 else now - lastFrameTime
    lastFrameTime = now
    val config = exercises[exercise]
    matchedPose = -1
    similarity = 0.0
    if (config?.poses != null) {
      // The best match over every reference variant of each pose of the exercise.
      for ((index, pose) in config.poses!!.withIndex()) {
        for (reference in referenceEmbeddings[pose] ?: arrayOf()) {
          val value = cosineSimilarity(embedding, reference.embedding!!)
          if (value > similarity) {
            similarity = value
            matchedPose = index
          }
        }
      }
      // Below ghostThreshold nothing matches.
      if (similarity < modelConfig.ghostThreshold) {
        matchedPose = -1
      }
      val reached = if (matchedPose >= 0 && similarity >= config.repThreshold) matchedPose else -1
      countPose(config, reached, now, frameTime)
      countRep(config, reached, now)
    }
    outputAttributes["exercise"] = exercise
    outputAttributes["pose"] = if (matchedPose >= 0) config!!.poses!![matchedPose] else ""
    outputAttributes["similarity"] = similarity
    outputAttributes["repCount"] = repCount
  }

  private fun countPose(config: ExerciseConfig, reached: Int, now: Long, frameTime: Long) {
    if (reached < 0) {
      heldPose = -1
      return
    }
    val report = poseReports[reached]
    if (reached != heldPose) {
      heldPose = reached
      heldSince = now
      heldReported = false
      report.addCount()
    } else {
      report.addDuration(frameTime)
    }
    // Each hold of minDuration seconds is reported once.
    if (!heldReported && now - heldSince >= config.minDuration * 1000L) {
      heldReported = true
      val event = Arguments.createMap()
      event.putString("exercise", exercise)
      event.putString("pose", report.poseName)
      event.putInt("poseCount", report.poseCount)
      event.putDouble("poseDuration", report.poseDuration / 1000.0)
      cameraView.sendEvent("onPoseComplete", event)
    }
  }

  private fun countRep(config: ExerciseConfig, reached: Int, now: Long) {
    val order = config.order ?: return
    // A rep not finished within timeout seconds starts over.
    if (orderPosition > 0 && config.timeout > 0 && now - repStartTime > config.timeout * 1000L) {
      orderPosition = 0
      lastStepPose = -1
    }
    // A pose moves the rep on once each time it is reached, not on every frame it is held.
    if (reached != lastStepPose) {
      lastStepPose = -1
    }
    if (reached < 0 || reached == lastStepPose || reached != order[orderPosition]) {
      return
    }
    lastStepPose = reached
    if (orderPosition == 0) {
      repStartTime = now
    }
    orderPosition++
    if (orderPosition == order.size) {
      repCount++
      // A rep that ends in the pose the next one starts with also starts the next one.
      orderPosition = if (order.size > 1 && order[0] == reached) 1 else 0
      repStartTime = now
      val event = Arguments.createMap()
      event.putString("exercise", exercise)
      event.putInt("repCount", repCount)
      event.putInt("effortScore", config.effortScore)
      cameraView.sendEvent("onRepComplete", event)
    }
  }

  private fun cosineSimilarity(a: FloatArray, b: FloatArray): Double {
    var dot = 0.0
    var normA = 0.0
    var normB = 0.0
    for (i in 0 until minOf(a.size, b.size)) {
      dot += a[i] * b[i]
      normA += a[i] * a[i]
      normB += b[i] * b[i]
    }
    return if (normA == 0.0 || normB == 0.0) 0.0 else dot / Math.sqrt(normA * normB)
  }

  override fun getInferenceAttributes(): Map<String, Any> {
    return outputAttributes
  }

  /** A test frame passes when the model gives an embedding that is finite and not all zero. */
  override fun checkValidityOfTest(): Boolean {
    val output = modelOutput!!.getEmbeddingArray().copyOf(modelConfig.embeddingSize)
    return output.all { it.isFinite() } && output.any { it != 0f }
  }

  override fun writeModelOutputToFile(fileName: String) {
    Utils.writeDataToFile(embedding.joinToString(",") + "\n", fileName)
  }
}
