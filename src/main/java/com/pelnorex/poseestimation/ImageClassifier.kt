/*
 * Runs pose-estimation inference on camera frames through a pluggable framework and model.
 * initTflite must be called first. It builds the model and the framework from the ModelConfig and
 * hands both the same ModelOutput. classifyFrame then loads a Bitmap or YUV planes into the
 * framework and runs inference. The model then evaluates the output and publishes
 * inferenceAttributes, except when testRuns is set: then one frame every ten seconds checks a
 * bundled test image instead, restarting the framework on failure.
 */
package com.pelnorex.poseestimation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log

import com.pelnorex.poseestimation.framework.FRAMEWORK_TYPE
import com.pelnorex.poseestimation.framework.FrameworkDefinition
import com.pelnorex.poseestimation.framework.getFrameworkDefinition
import com.pelnorex.poseestimation.mlModel.ComparisonModel
import com.pelnorex.poseestimation.mlModel.KeypointModel
import com.pelnorex.poseestimation.mlModel.MLModel
import com.pelnorex.poseestimation.mlModel.getMLModel
import com.pelnorex.poseestimation.mlModel.MODEL_TYPE
import com.pelnorex.poseestimation.modeloutput.ModelOutput
import com.pelnorex.poseestimation.modeloutput.getModelOutput

import java.io.IOException

/**
 * Keeps timing, counters and the pixel buffer across classifyFrame calls; the constructor only
 * prepares the test image and loads no model.
 */
class ImageClassifier @Throws(IOException::class) constructor(
        val activity: Activity,
        val cameraView: RNPoseEstimationCameraView,
        var modelConfig: ModelConfig
) {

    protected var frameworkType: FRAMEWORK_TYPE? = null
    protected var testBitmap: Bitmap? = null
    var currentModel: MLModel? = null
    var currentFramework: FrameworkDefinition? = null
    var modelOutput: ModelOutput? = null
    /**
     * Uptime in ms of the last validity test; starting at 0 makes the first frame with testRuns
     * set run the test once uptime passes ten seconds.
     */
    var lastValidityTestTime: Long = 0
    var imageCounter = 0
    var counter = 0
    var imageBitmapModel: Bitmap? = null
    var recordImages = false

    /**
     * Results of the latest non-test frame, with modelInference and, when recording, _ICounter
     * added; left unchanged by test frames and failures.
     */
    var inferenceAttributes: Map<String, Any>? = null

    // Pose/keyPoint model specific
    var enableScore: Boolean = true

    var lastInferenceTime: Long = 0
    /**
     * Moving average of frames per second in which the newest frame weighs one fifth.
     */
    var avgFps: Double = 0.0

    /**
     * Sized once from the input dimensions at construction; reassigning modelConfig later does not
     * resize it.
     */
    var pixelsBuffer = IntArray(modelConfig.inputW * modelConfig.inputH)


    @Synchronized
    fun initTflite() {

        Log.d("Tflite", "Initialize tflite")
        // initTestBitmap
        testBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.testnn)

        // Scaled to the model input size so it can go through the same loadBitmap path as camera
        // frames; stays null if decoding failed.
        testBitmap = if(testBitmap != null) Bitmap.createScaledBitmap(
                testBitmap!!, modelConfig.inputW, modelConfig.inputH, true) else null

        currentModel = getMLModel(activity, modelConfig, cameraView)
        // The framework must exist before getModelOutput, which needs its type; framework and
        // model then share one ModelOutput instance.
        currentFramework = getFrameworkDefinition(activity, cameraView, modelConfig)
        modelOutput = getModelOutput(currentFramework!!.type, modelConfig.type, modelConfig)
        currentFramework!!.setModelOutput(modelOutput!!)
        currentModel!!.setModelOutput(modelOutput!!)


    }

    fun close() {
            if (currentFramework != null) {
                currentFramework!!.close()
            }
    }

    fun setCurrentExercise(currentExercise: String) {

        // Only comparison models take an exercise; this throws if initTflite has not run or the
        // model is not a ComparisonModel.
        if (modelConfig.type == MODEL_TYPE.COMPARISON) {
            (currentModel!! as ComparisonModel).exercise = currentExercise
        }


    }

    protected fun isInitialised(): Boolean {
        // Comparing with true treats any non-true readiness as not initialised.
        return currentFramework != null && true == currentFramework!!.isReady
    }

    /**
     * Returns a status string rather than throwing: an error label, "Time" when there is no input,
     * or the inference time such as "35ms".
     */
    fun classifyFrame(
            bitmapArg: Bitmap?,
            rotate: Int,
            cachedYuvBytes: Array<ByteArray?>?,
            rowStride: Int,
            imageWidth: Int,
            uvPixelStride: Int
    ): String {
        var bitmap = bitmapArg

        if (!isInitialised()) {
            Log.e(TAG, "Image classifier has not been initialized; Skipped.")
            return "Uninitialized Classifier."
        }

        if (currentFramework == null) {
            Log.e(TAG, "Current framework has not been initialized; Skipped.")
            return "Missing Framework."
        }
        val startTime = SystemClock.uptimeMillis()

        // FPS calculation
        if (startTime != lastInferenceTime) {
            // 1000 / delta is integer division, and the guard above prevents dividing by zero.
            // Example: avgFps 10 and 50 ms since the last frame gives (40 + 20) / 5 = 12.
            avgFps = (avgFps * 4 + 1000 / (startTime - lastInferenceTime)) / 5
        }
        lastInferenceTime = startTime


        // check if there's anything to run
        var shouldRunTest = false


        // With testRuns set, at most one frame per ten seconds is swapped for the test image.
        if (modelConfig.testRuns && startTime - lastValidityTestTime > 10000) {
            shouldRunTest = true
        }

        // If we are supposed to run tests then bitmap is testBitmap else supplied image
        if (shouldRunTest) bitmap = testBitmap

        // Neither source is present, so the frame is skipped without inference.
        if (bitmap ==null && cachedYuvBytes == null)
        {

            return "Time"
        }

        // A Bitmap takes precedence over YUV planes when both are given.
        if(bitmap != null) {
            // change bitmap to pixels and then normalize
            currentFramework!!.loadBitmap(bitmap, rotate, pixelsBuffer, modelConfig)

        } else if(cachedYuvBytes != null){
            // The YUV path converts straight to inputW by inputH and does not use pixelsBuffer.
            currentFramework!!.loadYUV(cachedYuvBytes,rotate, rowStride, uvPixelStride, imageWidth,  modelConfig.inputW,modelConfig.inputH)
        }
        else{
            throw Exception("No input")
        }



        val loadEndTime = SystemClock.uptimeMillis()

        val timeCost = loadEndTime - startTime
        Log.d(TAG, "Timecost to run load input: $timeCost")

        // record images recordImages true for error analysis
        if (recordImages) {
            imageCounter += 1
            // The running counter serves as the file name, so an image can be matched with the
            // model output written below under the same number.
            Utils.writeImagesToFile(imageBitmapModel, imageCounter.toString())
        }
        

        var inferenceOutput = false
        try {
            // Exceptions are reported to the view as onInferenceError and leave inferenceOutput
            // false, so the frame ends as Inference Failed.
            inferenceOutput = currentFramework!!.runInference()
        } catch(e:Exception){
            Log.e(TAG, e.toString())
            cameraView.sendErrorEvent("onInferenceError", e)
        }

        if (!inferenceOutput) {
            Log.e(TAG, "Inference output was null; Skipped.")
            return "Inference Failed."
        }

        val inferenceEndTime = SystemClock.uptimeMillis()


        val inferenceTimeCost = inferenceEndTime - loadEndTime
        Log.d(TAG, "Timecost to run model inference: $inferenceTimeCost")

        // when running tests, only the validity of the model output is checked
        // and the framework is restarted if it fails
        if (shouldRunTest) {
            if (!currentModel!!.checkValidityOfTest()) {
                Log.e(TAG, "Validity test failed")
                // A non-null value returned by restart is forwarded as onLoadError.
                currentFramework!!.restart()?.let { cameraView.sendErrorEvent("onLoadError", it) }
            } else Log.e(TAG, "Validity test passed")

            // Set after the test whether it passed or failed, so the next test waits another ten
            // seconds.
            lastValidityTestTime = SystemClock.uptimeMillis()
        } else {
            
            // The current enableScore is applied before evaluating, so a toggle takes effect on
            // the next frame.
            if (currentModel is KeypointModel) {
                (currentModel as KeypointModel).scoreEnabled = enableScore
            }


            currentModel!!.evaluateModelOutput()

            // The casts below require getInferenceAttributes to return a HashMap; another Map type
            // throws ClassCastException.
            inferenceAttributes = currentModel!!.getInferenceAttributes()
            if (recordImages) {

                (inferenceAttributes!! as HashMap).put("_ICounter", imageCounter)

                currentModel!!.writeModelOutputToFile(imageCounter.toString())
            }
            
            (inferenceAttributes!! as HashMap).put("modelInference", inferenceTimeCost.toString())
        }


        return "$inferenceTimeCost" + "ms"
    }


    companion object {
        private const val TAG = "ImageClassifier"

        /**
         * Create ImageClassifier instance
         */
        fun create(
                activity: Activity,
                cameraView: RNPoseEstimationCameraView,
                modelConfig: ModelConfig
        ): ImageClassifier {
            return ImageClassifier(activity, cameraView, modelConfig)
        }
    }


    init {

        // Decoded and scaled here too, so test frames have an image even before initTflite runs.
        testBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.testnn)
        testBitmap =  if(testBitmap != null) Bitmap.createScaledBitmap(
            testBitmap!!,
            modelConfig.inputW,
            modelConfig.inputH,
            true
        ) else null

        Log.d(TAG, "Created a Tensorflow Lite Image Classifier.")
    }
}
