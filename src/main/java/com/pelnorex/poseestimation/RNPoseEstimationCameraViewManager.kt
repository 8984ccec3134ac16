/*
 * Creates the native pose estimation camera views for React Native, keeps each one in step with
 * the host's lifecycle, and turns JS props into settings on the view. createViewInstance builds a
 * view from the current activity, registers a lifecycle listener for it and records the pair in a
 * map, and onDropViewInstance removes both again. Most prop setters write straight onto the view.
 * setModelConfig builds a new model configuration from a JS map, fills each missing key with a
 * default, and assigns it in one step at the end. The exported constants bind the native event
 * names to the JS callback props that receive them.
 */
package com.pelnorex.poseestimation

import android.view.View
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.pelnorex.poseestimation.mlModel.MODEL_TYPE
import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT

class RNPoseEstimationCameraViewManager(reactContext: ReactApplicationContext) :
        SimpleViewManager<RNPoseEstimationCameraView>() {
    /**
     * Keyed by view instance so onDropViewInstance can unregister the exact listener object that
     * createViewInstance added for that view.
     */
    private val lifecycleListeners = HashMap<RNPoseEstimationCameraView, LifecycleEventListener>()

    override fun getName(): String {
        // The name JS uses to look up this native component; changing it breaks the JS side that
        // requires it.
        return "PoseEstimationCameraView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): RNPoseEstimationCameraView {
        // The !! throws a NullPointerException if no activity is attached to the context when
        // React creates the view.
        val view = RNPoseEstimationCameraView(reactContext, reactContext.currentActivity!!)
        // Forward host lifecycle changes to the camera view
        val lifecycleEvents = object : LifecycleEventListener {
            override fun onHostResume() {
                view.onResume()
            }

            override fun onHostPause() {
                view.onPause()
            }

            override fun onHostDestroy() {
                view.onDestroy()
            }
        }
        // Each created view registers its own listener, so every live instance receives resume,
        // pause and destroy; onDropViewInstance removes it again.
        reactContext.addLifecycleEventListener(lifecycleEvents)
        lifecycleListeners[view] = lifecycleEvents
        return view
    }

    /**
     * The cast expects the view's context to be the ThemedReactContext it was built with, and the
     * map entry is removed in the same call.
     */
    override fun onDropViewInstance(view: RNPoseEstimationCameraView) {
        super.onDropViewInstance(view)
        (view.context as ThemedReactContext).removeLifecycleEventListener(lifecycleListeners.remove(view))
    }

    @ReactProp(name = "enableSkeleton")
    fun setEnableSkeleton(view: RNPoseEstimationCameraView, enableSkeleton: Boolean) {
        view.enableSkeleton = enableSkeleton
    }

    @ReactProp(name = "enableScore")
    fun setEnableScore(view: RNPoseEstimationCameraView, enableScore: Boolean) {
        view.enableScore = enableScore
    }

    /**
     * Unlike the other setters, this one hands the value to a method on the view instead of
     * storing it in a field.
     */
    @ReactProp(name = "inSessionCommand")
    fun setInSessionCommand(view: RNPoseEstimationCameraView, command: String) {
        view.inSessionCommand(command)
    }

    @ReactProp(name = "previewType")
    fun setShowPreview(view: RNPoseEstimationCameraView, previewType: String) {
        // valueOf is case-sensitive and throws IllegalArgumentException for any string that is not
        // a PREVIEW_OPT constant name; DISABLE_PREVIEW hides the preview image with GONE, every
        // other option shows it, and nothing changes if previewImage is null.
        view.showPreview = RNPoseEstimationCameraView.PREVIEW_OPT.valueOf(previewType)
        if(view.showPreview === RNPoseEstimationCameraView.PREVIEW_OPT.DISABLE_PREVIEW) {
            view?.previewImage?.visibility = View.GONE;
        } else {
            view?.previewImage?.visibility = View.VISIBLE;
        }
    }

    @ReactProp(name = "isCameraMode")
    fun setCameraMode(view: RNPoseEstimationCameraView, isCameraMode: Boolean) {
        view.isCameraMode = isCameraMode;
    }

    @ReactProp(name = "logKeypointOutput")
    fun setLogKeypointOutput(view: RNPoseEstimationCameraView, logKeypointOutput: Boolean) {
        view.logKeypointOutput = logKeypointOutput;
    }

    @ReactProp(name = "keypointLogInterval")
    fun setKeypointLogInterval(view: RNPoseEstimationCameraView, keypointLogInterval: Int) {
        // Stored as given; no range check is made here, so zero or negative values reach the view
        // unchanged.
        view.keypointLogInterval = keypointLogInterval;
    }

    @ReactProp(name = "modelConfig")
    fun setModelConfig(view: RNPoseEstimationCameraView, modelConfigProp: Dynamic){
        // A null map returns early and leaves the view's current config untouched.
        val modelConfig = modelConfigProp.asMap()
        
        if(modelConfig ==  null) {
            return
        }

        
        // A missing or null type gives an empty string, which matches neither branch below, so the
        // plain ModelConfig created next is kept and only the shared fields are filled.
        val type = if  (modelConfig.hasKey("type")) modelConfig.getString("type") ?: "" else ""        
        var config = ModelConfig()

        when(type){
            "COMPARISON" -> {
                val comparatorModel = ComparatorModelConfig()
                // modelOutputSize falls back to the embedding size after that has been resolved,
                // so passing embeddingSize 128 without modelOutputSize gives 128 for both; with
                // neither key both are 256.
                comparatorModel.embeddingSize = if(modelConfig.hasKey("embeddingSize")) modelConfig.getInt("embeddingSize") else 256
                comparatorModel.modelOutputSize = if(modelConfig.hasKey("modelOutputSize")) modelConfig.getInt("modelOutputSize") else comparatorModel.embeddingSize
                comparatorModel.ghostThreshold = if(modelConfig.hasKey("ghostThreshold")) modelConfig.getDouble("ghostThreshold") else 0.0
                comparatorModel.embeddings = if(modelConfig.hasKey("embeddings")) modelConfig.getString("embeddings") ?: "" else ""
                comparatorModel.exercises = if(modelConfig.hasKey("exercises")) modelConfig.getString("exercises") ?: "" else ""
                config = comparatorModel
                config.type = MODEL_TYPE.COMPARISON
            }
            "KEYPOINT" -> {
                val keypointModel = KeypointModelConfig()
                // Defaults give a 48 by 48 output grid with 14 keypoints, and the default
                // keypointMap is a JSON string naming those 14 joints with indices 0 to 13.
                keypointModel.outputW = if(modelConfig.hasKey("outputW")) modelConfig.getInt("outputW") else 48
                keypointModel.outputH = if(modelConfig.hasKey("outputH")) modelConfig.getInt("outputH") else 48
                keypointModel.numberOfKeypoints = if(modelConfig.hasKey("numberOfKeypoints")) modelConfig.getInt("numberOfKeypoints") else 14
                keypointModel.keypointMap = if(modelConfig.hasKey("keypointMap")) modelConfig.getString("keypointMap") ?: "" else """{
      "top": 0,
      "neck": 1,
      "rightShoulder": 2,
      "rightElbow":3,
      "rightWrist":4,
      "leftShoulder":5,
      "leftElbow":6,
      "leftWrist":7,
      "rightHip":8,
      "rightKnee":9,
      "rightAnkle":10,
      "leftHip":11,
      "leftKnee":12,
      "leftAnkle":13
  }"""
                // An unknown or missing outputType falls back to HEATMAP.
                val outputType = if(modelConfig.hasKey("outputType")) modelConfig.getString("outputType") ?: "" else ""
                keypointModel.outputType = when(outputType) {
                    "HEATMAP" -> OUTPUT_FORMAT.HEATMAP
                    "ARGMAX" -> OUTPUT_FORMAT.ARGMAX
                    else -> OUTPUT_FORMAT.HEATMAP
                }
                config = keypointModel
                config.type = MODEL_TYPE.KEYPOINT
            }
        }

        // An unknown or missing value maps to the same constant as "RANGE_0_255", which
        // loadBitmapForTflite leaves unscaled at 0 to 255.
        val normalizationType = if(modelConfig.hasKey("normalizationType")) modelConfig.getString("normalizationType") ?: "" else ""
        val normalizationTypeEnum: NORMALIZATION_TYPE = when(normalizationType){
            "RANGE_1_1" -> NORMALIZATION_TYPE.RANGE_1_1
            "RANGE_0_1" -> NORMALIZATION_TYPE.RANGE_0_1
            "RANGE_0_255" -> NORMALIZATION_TYPE.RANGE_O_255
            else -> NORMALIZATION_TYPE.RANGE_O_255
        }
        val inputFormat = if(modelConfig.hasKey("inputFormat")) modelConfig.getString("inputFormat") ?: "" else ""
        // Missing or unknown input formats fall back to BGR, the channel order loadYUV always
        // writes.
        val inputFormatEnum: INPUT_FORMAT = when(inputFormat){
            "RGB" -> INPUT_FORMAT.RGB
            "BGR" -> INPUT_FORMAT.BGR
            else -> INPUT_FORMAT.BGR
        }

        // The fields from here on are set on whichever object was chosen above, so base,
        // comparison and keypoint configs all get them; defaults are a 192 by 192 input and a
        // threshold of 0.15.
        config.identifier = if(modelConfig.hasKey("identifier")) modelConfig.getString("identifier") ?: "" else ""
        config.inputW = if(modelConfig.hasKey("inputW")) modelConfig.getInt("inputW") else 192
        config.inputH = if(modelConfig.hasKey("inputH")) modelConfig.getInt("inputH") else 192
        config.testRuns = if(modelConfig.hasKey("testRuns")) modelConfig.getBoolean("testRuns") else false
        config.tfliteModelPath =  if(modelConfig.hasKey("tfliteModelPath")) modelConfig.getString("tfliteModelPath") ?: "" else ""
        // The JS key for this field is tfliteUrl.
        config.tfLiteDownloadUrl =  if(modelConfig.hasKey("tfliteUrl")) modelConfig.getString("tfliteUrl") ?: "" else ""
        config.normalizationType = normalizationTypeEnum
        config.inputFormat = inputFormatEnum
        config.threshold = if(modelConfig.hasKey("threshold")) modelConfig.getDouble("threshold") else 0.15
        config.copyBorder = if(modelConfig.hasKey("copyBorder")) modelConfig.getBoolean("copyBorder") else false
        // A new config object is assigned each time the prop is set, fully populated before the
        // view sees it.
        view.currentModelConfig = config;
    }

    /**
     * Each key is a native event name and registrationName is the JS prop that receives it, so an
     * onResult event reaches JS as onPoseEstimationResult.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
                return MapBuilder.of(
                "onResult",
                MapBuilder.of("registrationName", "onPoseEstimationResult"),
                "onLoadError",
                MapBuilder.of("registrationName", "onPoseEstimationLoadError"),
                "onInferenceError",
                MapBuilder.of("registrationName", "onPoseEstimationInferenceError"),
                "onRepComplete",
                MapBuilder.of("registrationName", "onPoseEstimationRepComplete"),
                "onPoseComplete",
                MapBuilder.of("registrationName", "onPoseEstimationPoseComplete"),
                "onKeypointOutput",
                MapBuilder.of("registrationName", "onPoseEstimationKeypointOutput")
           )
    }

}
