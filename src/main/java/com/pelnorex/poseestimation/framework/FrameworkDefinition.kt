/*
 * Defines the contract for an inference backend (load a model, fill the input from a bitmap or YUV
 * frame, run, restart, close) and a factory that builds a TFLite backend and starts loading its
 * model. An asset path in the config is copied to the cache and loaded right away; otherwise the
 * model is downloaded and loaded in the callback. Load failures are sent to the camera view as
 * onLoadError events rather than thrown, and isReady turns true only after a load succeeds.
 */
package com.pelnorex.poseestimation.framework

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log

import com.pelnorex.poseestimation.Downloader
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.RNPoseEstimationCameraView
import com.pelnorex.poseestimation.modeloutput.ModelOutput

import java.io.File

interface FrameworkDefinition {
    var isReady:Boolean
    fun setModelOutput(modelOutput: ModelOutput)
    fun loadBitmap(bitmap: Bitmap, rotate:Int, pixelsBuffer:IntArray, modelConfig: ModelConfig)
    fun loadYUV(cachedYuvBytes: Array<ByteArray?>, rotate:Int, rowStride:Int, uvPixelStride:Int, imageWidth:Int, outputWidth: Int, outputHeight: Int)
    fun loadModel(modelFile: File):Exception?
    fun runInference(): Boolean
    fun restart(): Exception?
    fun close()
    fun checkApplicability():Boolean
    val type:FRAMEWORK_TYPE
}

fun getFrameworkDefinition(activity: Activity, cameraView: RNPoseEstimationCameraView, modelConfig: ModelConfig):FrameworkDefinition
{
    val framework = TFLiteFramework(activity, modelConfig)
    val type = FRAMEWORK_TYPE.TFLITE
    // The type is fixed to TFLITE just above, so this branch is always taken.
    if(FRAMEWORK_TYPE.TFLITE.equals(type))
    {
        // An empty asset path means the model must be fetched from tfLiteDownloadUrl instead.
        if(modelConfig.tfliteModelPath != ""){
            // Only errors returned by loadModel become events here; an IOException from
            // copyToCacheFile is not caught and reaches the caller.
            var exception:Exception? = framework.loadModel(framework.copyToCacheFile(modelConfig.tfliteModelPath))
            if(exception != null){
                cameraView.sendErrorEvent("onLoadError", exception)
            }
        }
        else{
            Downloader.loadModel(
                activity,
                modelConfig.identifier,
                modelConfig.tfLiteDownloadUrl,
                "tflite"
            ) { exception, file ->
                if (file != null) {
                    var exception = framework.loadModel(file)
                    if(exception != null)
                        cameraView.sendErrorEvent("onLoadError", exception)
                }
                else if(exception != null){
                    // Reached when the download produced no file; if both are null nothing is
                    // reported.
                    cameraView.sendErrorEvent("onLoadError", exception)
                }
            }
        }
    }

    Log.e("FrameworkSelected", "$type selected framework type")

    return framework
}
