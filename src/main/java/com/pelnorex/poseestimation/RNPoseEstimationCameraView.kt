package com.pelnorex.poseestimation

import android.app.Activity
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.ui.PlayerView
import com.pelnorex.poseestimation.mlModel.KeypointModel
import com.pelnorex.poseestimation.mlModel.MODEL_TYPE
import com.pelnorex.poseestimation.view.AutoFitFrameLayout
import com.pelnorex.poseestimation.view.AutoFitTextureView
import com.pelnorex.poseestimation.view.DrawView

import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.max

class RNPoseEstimationCameraView(context: Context,
                                 activity: Activity
) : FrameLayout(context), ImageReader.OnImageAvailableListener {



    enum class PREVIEW_OPT {
        DISABLE_PREVIEW,
        SHOW_PREVIEW,
        SHOW_MODEL_VIEW
    }

    var enableSkeleton = true
    var enableScore = true
    var showPreview : PREVIEW_OPT = PREVIEW_OPT.SHOW_PREVIEW
    var isCameraMode = true
    var currentModelConfig : ModelConfig = ModelConfig()
    var keypointLogInterval = 100

    private var textureView: AutoFitTextureView? = null
    var previewImage: ImageView? = null
    private var playerView: PlayerView? = null
    private var mMediaPlayer: MediaPlayer? = null
    private var layoutFrame: AutoFitFrameLayout? = null
    private var drawView: DrawView? = null
    private var onPixelCopyFinishedListener: PixelCopy.OnPixelCopyFinishedListener? =
        null
    private var exoPlayer: ExoPlayerHelper? = null

    /** A [Semaphore] to prevent the app from exiting before closing the camera.  */
    private val cameraOpenCloseLock = Semaphore(1)
    private val lock = Any()
    private val activity = activity

    /**
     * An additional thread for running inference so as not to block the camera.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    /** Hears PixelCopy's answers while classifyFrame waits for them on the background thread. */
    private var pixelCopyThread: HandlerThread? = null
    private val pixelCopyDone = Semaphore(0)
    private var classifier: ImageClassifier? = null
    private var bitmap: Bitmap? = null
    private var rowStride: Int = 0
    private var yPixelStride: Int = 0
    private var uvPixelStride: Int = 0
    private var imageWidth: Int = 0
    private var rotate = 0

    /**
     * ID of the current [CameraDevice].
     */
    private var cameraId: String? = null

    /**
     * A [CameraCaptureSession] for camera preview.
     */
    private var captureSession: CameraCaptureSession? = null

    /**
     * A reference to the opened [CameraDevice].
     */
    private var cameraDevice: CameraDevice? = null

    private var previewSize: Size? = null

    private var isClassifierInitialized = false
    private var imageReader: ImageReader? = null
    private var yuvImageReader: ImageReader? = null
    private var textureWidth: Int = 0
    private var textureHeight: Int = 0
    private var runClassifier = false
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var previewRequest: CaptureRequest? = null
    private var bitmapImageAvailable: Bitmap? = null
    var lastImageTimeStamp : Long = 0
    var lastRotationTimeStamp : Long = 0
    private var cachedYuvBytes : Array<ByteArray?>? = null
    private var pixelsBuffer : IntArray? = null
    private val converter = YuvToRgbConverter(context)

    private var lastRunTime : Long = System.currentTimeMillis()
    private var lastSendEventTime : Long = System.currentTimeMillis()
    private var lastKeypointLogTime : Long = System.currentTimeMillis()
    private val MIN_SEND_EVENT_INTERVAL : Int = 500
    private var limitFPS : Boolean = true
    var logKeypointOutput : Boolean = false

    var decreaseSkeletonDraw = 0

    /**
     * [CameraDevice.StateCallback] is called when [CameraDevice] changes its state.
     */
    private val stateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(currentCameraDevice: CameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here if
            // the TextureView displaying this has been set up.
            cameraOpenCloseLock.release()
            cameraDevice = currentCameraDevice
            if (isCameraMode){
               createCameraPreviewSession()
            }else{
                createVideoPreviewSession()
            }
        }

        override fun onDisconnected(currentCameraDevice: CameraDevice) {
            // Releasing here as well keeps closeCamera from waiting on a device that will never
            // report onOpened. A null cameraDevice also makes classifyFrame skip.
            cameraOpenCloseLock.release()
            currentCameraDevice.close()
            cameraDevice = null
        }

        override fun onError(currentCameraDevice: CameraDevice, error: Int) {
            cameraOpenCloseLock.release()
            currentCameraDevice.close()
            cameraDevice = null
        }
    }

    /**
     * Commands are words separated by single spaces. RECORD and SET_TRAINER_POSE need a second
     * word; without one, command[1] throws IndexOutOfBoundsException. A RECORD value other than
     * true or false is ignored.
     */
    fun inSessionCommand(commandString: String) {
        Log.d("inSessionCommand", commandString)

        // Commands are dropped while no classifier exists.
        if (classifier == null) {
            return
        }

        val command = commandString.split(" ")
        when (command[0]) {
            "RECORD" -> {
                when (command[1]) {
                    "true" -> {
                        classifier!!.recordImages = true
                    }
                    "false" -> {
                        classifier!!.recordImages = false
                    }
                }
            }
            "SET_TRAINER_POSE" -> {
                classifier!!.setCurrentExercise(command[1])
            }
            else -> {
                Log.d("inSessionCommand", "wrong command")
            }
        }
    }

    /**
     * Given `choices` of `Size`s supported by a camera, chooses the smallest one whose
     * width and height are at least as large as the respective requested values, and whose aspect
     * ratio matches with the specified value.
     *
     * @param choices           The list of sizes that the camera supports for the intended output class
     * @param textureViewWidth  The minimum desired width
     * @param textureViewHeight The minimum desired height
     * @param maxWidth          Max available screen width
     * @param maxHeight         Max available screen height
     * @param aspectRatio       The aspect ratio
     * @return The optimal `Size`, or an arbitrary one if none were big enough
     */
    private fun chooseOptimalSize(
        choices: Array<Size>,
        textureViewWidth: Int,
        textureViewHeight: Int,
        maxWidth: Int,
        maxHeight: Int,
        aspectRatio: Size
    ): Size {

        // Collect the supported resolutions that are at least as big as the preview Surface
        val bigEnough: MutableList<Size> = ArrayList()
        // Collect smaller resolutions
        val notBigEnough: MutableList<Size> = ArrayList()
        val w = aspectRatio.width
        val h = aspectRatio.height
        for (option in choices) {
            // Keeps sizes with the target aspect ratio, in integer math. For example, with
            // 4000x3000, the option 1440x1080 passes because 1440*3000/4000 = 1080.
            if (option.width <= maxWidth && option.height <= maxHeight && option.height == option.width * h / w) {
                if (option.width >= textureViewWidth &&
                    option.height >= textureViewHeight
                ) {
                    bigEnough.add(option)
                } else {
                    notBigEnough.add(option)
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        return if (bigEnough.size > 0) {
            Collections.min(bigEnough, CompareSizesByArea())
        } else if (notBigEnough.size > 0) {
            Collections.max(notBigEnough, CompareSizesByArea())
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size")
            // The fallback ignores both aspect ratio and bounds. An empty choices array throws
            // here.
            choices[0]
        }
    }

    private fun dpToPx(dp: Int): Int {
        // For example, 10 dp at density 2.75 is 27.5 px, rounded to 28.
        return Math.round(dp * resources.displayMetrics.density)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d("POSE", "POSE on attached")

        try {
            initialiseClassifier()
            if(drawView != null) {
                drawView!!.setImgSize(currentModelConfig.inputW, currentModelConfig.inputH)
            }
            isClassifierInitialized = true
            // runClassifier is true only after onResume, so this starts the loop only when resume
            // came before attach.
            if(runClassifier) {
                postToBackgroundThread(Runnable { classifier!!.initTflite() })
                postToBackgroundThread(periodicClassify)
            }
            if (!isCameraMode){
                // Video mode needs the video_view PlayerView from the layout.
                exoPlayer = ExoPlayerHelper(playerView!!)
                exoPlayer!!.initializePlayer(activity)
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to initialize an image classifier.", e)
        }
    }

    override fun onDetachedFromWindow(){
        super.onDetachedFromWindow()
        Log.d("POSE", "POSE detached from window")
        closeCamera()
        stopBackgroundThread()
        if (classifier != null) {
            classifier!!.close()
            classifier = null
        }
        // The player made on attach is released here; the next attach makes a new one.
        exoPlayer?.killPlayer()
    }

    @Synchronized
    fun onResume() {
        Log.d("POSE", "POSE on resume")

        setKeepScreenOn(true)
        if (backgroundThread == null) {
            // The thread is created once and reused across resumes until stopBackgroundThread
            // clears it.
            backgroundThread = HandlerThread(HANDLE_THREAD_NAME, 3)
            backgroundThread!!.start()
            backgroundHandler = Handler(backgroundThread!!.looper)
            pixelCopyThread = HandlerThread("PixelCopy")
            pixelCopyThread!!.start()
        }

        // runClassifier must be true before periodicClassify is posted; otherwise the runnable
        // finds it false and never reposts itself.
        runClassifier = true
        initialiseClassifier()
        // isClassifierInitialized is set only in onAttachedToWindow, so before attach the loop is
        // started there instead. initTflite is posted first to the same looper, so it runs before
        // the first classification.
        if (isClassifierInitialized) {
            if (classifier != null) {
                postToBackgroundThread(Runnable { classifier!!.initTflite() })
                postToBackgroundThread(periodicClassify)
            }
        }
        // Opens now if the surface already exists; otherwise the listener opens the camera when it
        // appears.
        if (textureView!!.isAvailable) {
            Log.d("Camera", "camera open on resume")
            openCamera(textureView!!.width, textureView!!.height)
        } else {
            textureView!!.surfaceTextureListener = surfaceTextureListener
        }
    }

    fun onPause() {
        Log.d("POSE", "POSE on pause")
        closeCamera()
        stopBackgroundThread()
        // Below API 24 the video player is made again when the camera reopens on resume.
        mMediaPlayer?.release()
        mMediaPlayer = null
        if (classifier != null) {
            // The classifier is closed only after the background thread is joined, so no
            // classification still holds it. It is nulled so the next resume creates a fresh one.
            classifier!!.close()
            classifier = null
        }
    }

    fun onDestroy() {
        Log.d("POSE", "POSE on destroy")
        closeCamera()
        stopBackgroundThread()
        mMediaPlayer?.release()
        mMediaPlayer = null
        if (classifier != null) {
            classifier!!.close()
            classifier = null
        }
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {

            // Uses the first camera that faces front or reports no facing, then returns. If none
            // matches, cameraId is left as it was, and openCamera does not open anything while it
            // is null.
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                // Only front facing cameras (or ones without a reported facing) are used.
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    continue
                }
                val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
                    ?: continue

                // For still image captures, we use the largest available size.
                val largest: Size = Collections.max(
                    Arrays.asList(*map.getOutputSizes(ImageFormat.JPEG)),
                    CompareSizesByArea()
                )
                Log.d("largest", "largest " + largest.toString())

                // Find out if we need to swap dimension to get the preview size relative to sensor
                // coordinate.
                val displayRotation = activity.windowManager.defaultDisplay.rotation

                //noinspection ConstantConditions
                val sensorOrientation = characteristics[CameraCharacteristics.SENSOR_ORIENTATION]!!
                var swappedDimensions = false
                when (displayRotation) {
                    // A sensor mounted at 90 or 270 on a display at its natural rotation means the
                    // sensor width runs along the display height.
                    Surface.ROTATION_0, Surface.ROTATION_180 -> if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true
                    }
                    Surface.ROTATION_90, Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true
                    }
                    else -> Log.e(TAG, "Display rotation is invalid: $displayRotation")
                }

                val displaySize = Point()
                activity.windowManager.defaultDisplay.getSize(displaySize)
                var rotatedPreviewWidth = width
                var rotatedPreviewHeight = height
                var maxPreviewWidth = displaySize.x
                var maxPreviewHeight = displaySize.y

                if (swappedDimensions) {
                    rotatedPreviewWidth = height
                    rotatedPreviewHeight = width
                    maxPreviewWidth = displaySize.y
                    maxPreviewHeight = displaySize.x
                }

                // Caps the preview at 1920x1080 whatever the display size.
                if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                    maxPreviewWidth = MAX_PREVIEW_WIDTH
                }

                if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                    maxPreviewHeight = MAX_PREVIEW_HEIGHT
                }

                // Danger, W.R.! Attempting to use too large a preview size could  exceed the camera
                // bus' bandwidth limitation, resulting in gorgeous previews but the storage of
                // garbage capture data.
                previewSize = chooseOptimalSize(
                    map.getOutputSizes(SurfaceTexture::class.java),
                    rotatedPreviewWidth,
                    rotatedPreviewHeight,
                    maxPreviewWidth,
                    maxPreviewHeight,
                    largest
                )

                val orientation = resources.configuration.orientation
                // In landscape the views take the preview's width:height; in portrait the ratio is
                // inverted.
                if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
                    layoutFrame!!.setAspectRatio(
                        previewSize!!.width,
                        previewSize!!.height
                    )
                    textureView!!.setAspectRatio(
                        previewSize!!.width,
                        previewSize!!.height
                    )
                    drawView!!.setAspectRatio(
                        previewSize!!.width,
                        previewSize!!.height
                    )

                } else {
                    layoutFrame!!.setAspectRatio(
                        previewSize!!.height,
                        previewSize!!.width
                    )
                    textureView!!.setAspectRatio(
                        previewSize!!.height,
                        previewSize!!.width
                    )
                    drawView!!.setAspectRatio(
                        previewSize!!.height,
                        previewSize!!.width
                    )
                }


                this.cameraId = cameraId

                // We've found a viable camera and finished setting up member variables,
                // so we don't need to iterate through other available cameras.
                return
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Failed to access Camera", e)
        } catch (e: NullPointerException) {
            // Currently an NPE is thrown when the Camera2API is used but not supported on the
            // device this code runs.
            Log.e(TAG, "Camera error", e)
        }
    }




    /**
     * Opens the camera specified by [RNPoseEstimationCameraView.cameraId].
     */
    private fun openCamera(width: Int, height: Int) {
        // closeCamera acquires and releases the lock itself, so it must finish before the
        // tryAcquire below.
        if(cameraDevice != null){
            closeCamera()
        }
        Log.e("Init", "Init Open camera")
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Wait up to 2.5 seconds for the camera lock
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            if (cameraId != null) {
                manager.openCamera(cameraId!!, stateCallback, backgroundHandler)
            } else {
                // No camera is opened, so no stateCallback will release the lock.
                cameraOpenCloseLock.release()
            }
        } catch (e: CameraAccessException) {
            cameraOpenCloseLock.release()
            Log.e(TAG, "Failed to open Camera", e)
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }

    }

    /**
     * Closes the current [CameraDevice].
     */
    private fun closeCamera() {
        try {
            Log.e("Init", "Init Close camera")

            // Waits for any pending open to be answered by stateCallback before tearing down the
            // session and device.
            cameraOpenCloseLock.acquire()
            if (captureSession != null) {
                captureSession!!.close()
                captureSession = null
            }
            if (cameraDevice != null) {
                cameraDevice!!.close()
                cameraDevice = null
            }
            if (imageReader != null) {
                imageReader!!.close()
                imageReader = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Posts [r] to the background [Handler], if there is one.
     */
    @Synchronized
    protected fun postToBackgroundThread(r: Runnable) {
        // Drops r when there is no handler, for example before onResume has created the thread.
        if (backgroundHandler != null) {
            backgroundHandler!!.post(r)
        }
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        // Clearing the flag under lock waits out a running classification; the loop then stops
        // reposting itself. quitSafely lets already-due messages run, and join waits for them.
        synchronized(lock) { runClassifier = false }
        if (backgroundThread != null) {
            backgroundThread!!.quitSafely()
            try {
                backgroundThread!!.join()
                // No classification waits for a pixel copy any more.
                pixelCopyThread!!.quitSafely()
                pixelCopyThread = null
                // Nulling the handler turns postToBackgroundThread into a no-op until onResume
                // builds a new thread.
                backgroundThread = null
                backgroundHandler = null
            } catch (e: InterruptedException) {
                Log.e(TAG, "Interrupted when stopping background thread", e)
            }
        }
    }

    /**
     * On N and above the PlayerView shows the video and the TextureView is hidden. Below N,
     * MediaPlayer draws into the TextureView surface, which classifyFrame reads back.
     */
    private fun createVideoPreviewSession(){
        // The surface texture is gone once the view is detached, for example when it is unmounted
        // while the camera opens; then there is nothing to show the video on.
        val texture: SurfaceTexture = textureView?.surfaceTexture ?: return
        configureTransform(textureWidth, textureHeight)
        texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
        activity.runOnUiThread(Runnable {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textureView!!.visibility = View.GONE
            }
            previewImage!!.visibility = View.GONE
        })
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val videoSurface = Surface(texture)

            val afd: AssetFileDescriptor = activity.assets.openFd("42SvoGdhmBM_cropped.mp4")
            // A player kept from an earlier session is restarted from the beginning rather than
            // rebuilt.
            if (mMediaPlayer != null) {
                mMediaPlayer?.seekTo(0)
                mMediaPlayer?.start()
            } else {
                mMediaPlayer = MediaPlayer()
                mMediaPlayer?.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()
                )
                mMediaPlayer?.setSurface(videoSurface)
                mMediaPlayer?.prepareAsync()
                mMediaPlayer?.setOnPreparedListener(MediaPlayer.OnPreparedListener { mediaPlayer -> mediaPlayer.start() })
            }
            mMediaPlayer?.setLooping(true)
            // The player keeps its own copy of the descriptor.
            afd.close()
        }
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession() {
        try {
            Log.d("Init", "Init createCameraPreviewSession")
            configureTransform(textureWidth, textureHeight)
            // Without a surface texture no session is created and the method returns silently.
            val texture: SurfaceTexture = textureView?.surfaceTexture ?: return
            // Any video player is stopped and released when switching to the camera.
            if(mMediaPlayer!= null ){
                mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
                mMediaPlayer= null
            }

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)

            val surface = Surface(texture)
            // We set up a CaptureRequest.Builder for the preview.

            previewRequestBuilder = cameraDevice!!.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW
            )
            Log.d("Init", "Adding target")
            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                // Only front facing cameras (or ones without a reported facing) are used.
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    continue
                }
                val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP] ?: continue
                // Among JPEG sizes wider than 300 px, the smallest by area sizes the YUV reader.
                // If no size is wider than 300, Collections.min throws NoSuchElementException,
                // which the outer catch only logs, so no session is created.
                val captureSizes : List<Size> = map.getOutputSizes(ImageFormat.JPEG).toList()
                val filteredSizes : ArrayList<Size> = ArrayList<Size>()
                for (size in captureSizes){
                    if (size.width > 300 ){
                        filteredSizes.add(size)
                    }
                }
                val smallest: Size = Collections.min(filteredSizes, CompareSizesByArea())
                // The reader of an earlier session is closed before it is replaced.
                yuvImageReader?.close()
                // maxImages is 1, so each acquired image must be closed before the next frame can
                // be delivered.
                yuvImageReader = ImageReader.newInstance(
                    smallest.width, smallest.height,
                    ImageFormat.YUV_420_888,  1
                )
                break
            }


             // The reader is the only capture target. The TextureView surface is not added, so the
             // camera picture reaches the screen only through the bitmaps set on previewImage.
             previewRequestBuilder!!.addTarget(yuvImageReader!!.surface)
            if(yuvImageReader != null) {
                // The null handler makes image callbacks arrive on the looper of the thread that
                // calls this. This method runs from onOpened, which is delivered on
                // backgroundHandler, so onImageAvailable shares the background thread with
                // periodicClassify.
                yuvImageReader!!.setOnImageAvailableListener(this, null)
            }
            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice!!.createCaptureSession(
                listOf(yuvImageReader!!.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        // The camera is already closed
                        if (null == cameraDevice) {
                            return
                        }

                        // When the session is ready, we start displaying the preview.
                        captureSession = cameraCaptureSession

                        try {
                            previewRequestBuilder!!.set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                            )

                            previewRequest = previewRequestBuilder!!.build()

                            captureSession!!.setRepeatingRequest(
                                previewRequest!!,
                                captureCallback, backgroundHandler
                            )

                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to set up config to capture Camera", e)
                        }
                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        Log.e(TAG, "Camera configuration failed")
                    }
                }, null
            )

        } catch (e: Exception) {
            Log.e(TAG, "Failed to preview Camera", e)
        }
    }

    /**
     * Returns 0 outside camera mode. With sensorOrientation 270 the results are: ROTATION_0 →
     * (270+360)%360 = 270; ROTATION_90 → (270+450)%360 = 0; ROTATION_180 → 810%360 = 90;
     * ROTATION_270 → 540%360 = 180.
     */
    private fun getRotation(isCameraMode : Boolean) : Int{
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Requires cameraId to have been set by setUpCameraOutputs; a null id throws here.
        val characteristics: CameraCharacteristics = manager.getCameraCharacteristics(cameraId!!)
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
        val displayRotation = activity.windowManager.defaultDisplay.rotation
        var newRotationVal = 0

        if(isCameraMode) {
            when (displayRotation) {
                Surface.ROTATION_0,  -> {
                    newRotationVal =
                        (sensorOrientation!! + 90 + 270) % 360;
                }
                Surface.ROTATION_90 -> {
                    newRotationVal =
                        (sensorOrientation!! + 180 + 270) % 360;
                }
                Surface.ROTATION_180 -> {
                    newRotationVal = (sensorOrientation!! + 270 + 270) % 360;
                }
                Surface.ROTATION_270 -> {
                    newRotationVal =
                        (sensorOrientation!! + 0 + 270) % 360;
                }
                else -> Log.e(TAG, "Display rotation is invalid: $displayRotation")
            }
        }
        return newRotationVal
    }

   override fun onImageAvailable(reader: ImageReader?) {
       val startTime : Long = SystemClock.uptimeMillis() //log time
       if(reader!! == yuvImageReader!!) {
           var image = reader.acquireLatestImage()
           if (image != null) {
               // Without a live preview, frames closer than 90 ms to the last one are dropped.
               if (showPreview != PREVIEW_OPT.SHOW_PREVIEW && image.timestamp - lastImageTimeStamp < 90000000) {
                   image.close()
                   return
               }
               // Timestamps are in nanoseconds, so this refreshes rotate once more than one second
               // separates the frame from lastRotationTimeStamp.
               if(image.timestamp - lastRotationTimeStamp > 1000000000.0) {
                   rotate = getRotation(isCameraMode)
               }
               lastImageTimeStamp = image.timestamp
               // The previous byte arrays are passed back in and the result is kept for
               // classifyFrame, which hands them to the classifier with the stride values below.
               cachedYuvBytes = copyYuvPlanes(image, cachedYuvBytes)
               rowStride = image.planes.get(0).getRowStride()
               yPixelStride = image.planes.get(0).getPixelStride()
               uvPixelStride = image.planes.get(1).getPixelStride()
               imageWidth = image.width
               // Height that gives the frame the model's aspect ratio, in integer math. For
               // example, width 640 with inputW 192 and inputH 256 gives 640*256/192 = 853.
               val fittedHeight = image.width*currentModelConfig.inputH/currentModelConfig.inputW
               var resizedWidth = 0
               var resizedHeight = 0
               val imageHeight = image.height

               when (rotate) {
                   0, 180 -> {
                       // In 0/180 the bitmap is rowStride wide, so it includes any row padding,
                       // and fittedHeight high. It and pixelsBuffer are reallocated only when those
                       // sizes change, so steady frames reuse them.
                       if (bitmapImageAvailable == null || bitmapImageAvailable!!.height != fittedHeight || bitmapImageAvailable!!.width != rowStride) {
                           bitmapImageAvailable = Bitmap.createBitmap(
                               rowStride,
                               fittedHeight,
                               Bitmap.Config.ARGB_8888
                           )
                           pixelsBuffer = IntArray(rowStride * max( fittedHeight,imageHeight))
                       }
                       resizedWidth = currentModelConfig.inputW
                       // Scales the height by the same factor that maps rowStride to inputW. For
                       // example, fittedHeight 640, inputH 256 and rowStride 640 give 256.
                       resizedHeight = fittedHeight * currentModelConfig.inputH / rowStride
                   }
                   90, 270 -> {
                       // In 90/270 the bitmap dimensions are swapped relative to the 0/180 case.
                       if (bitmapImageAvailable == null || bitmapImageAvailable!!.height != rowStride || bitmapImageAvailable!!.width != fittedHeight) {
                           bitmapImageAvailable = Bitmap.createBitmap(
                               fittedHeight,
                               rowStride,
                               Bitmap.Config.ARGB_8888
                           )
                           pixelsBuffer = IntArray(rowStride * max( fittedHeight,imageHeight))
                       }
                       // The 90/270 case swaps the target sizes so the scaled bitmap keeps the
                       // rotated orientation.
                       resizedWidth = fittedHeight * currentModelConfig.inputH / rowStride
                       resizedHeight = currentModelConfig.inputW
                   }
               }

               // Convert the YuvImage into a Bitmap
               converter.yuvToRgb(image, bitmapImageAvailable!!, rotate, currentModelConfig.copyBorder)
               // Filtering is off, so the scale uses nearest-neighbour sampling.
               bitmap = Bitmap.createScaledBitmap(bitmapImageAvailable!!, resizedWidth, resizedHeight, false)

               // Show the camera frame or the model input as preview
               if (PREVIEW_OPT.DISABLE_PREVIEW != showPreview) {
                   val bitmapShow =
                       if (PREVIEW_OPT.SHOW_MODEL_VIEW == showPreview) bitmap else bitmapImageAvailable!!
                   if (isCameraMode) {
                       activity.runOnUiThread(Runnable {
                           previewImage!!.setImageBitmap(
                               bitmapShow
                           )
                           classifier?.imageBitmapModel = bitmapShow
                       })
                   }
               }
           }
           // Closes the image on every path that got one. With a single-image reader, a leaked
           // image would stall all later frames.
           image?.close()
       }
        Log.d(TAG, "Timecost for onImageAvailable: " + (SystemClock.uptimeMillis() - startTime).toString())
    }

    /**
     * Configures the necessary [android.graphics.Matrix] transformation to `textureView`.
     * This method should be called after the camera preview size is determined in
     * setUpCameraOutputs and also the size of `textureView` is fixed.
     *
     * @param viewWidth  The width of `textureView`
     * @param viewHeight The height of `textureView`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        if (null == textureView || null == previewSize) {
            return
        }

        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(
            0f,
            0f,
            previewSize!!.height.toFloat(),
            previewSize!!.width.toFloat()
        )
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        // Stores the view size so createCameraPreviewSession and createVideoPreviewSession can
        // reuse it.
        textureWidth = viewWidth
        textureHeight = viewHeight;

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            val scale = max(
                viewHeight.toFloat() / previewSize!!.height,
                viewWidth.toFloat() / previewSize!!.width
            )
        }
        // Undo the transformation that was applied by TextureView
        activity.runOnUiThread(object : Runnable { // the transform has to be applied on the UI thread
            override fun run() {
                textureView!!.setTransform(matrix)
            }
        })

    }

    private fun getBitmap(surfaceView: SurfaceView) : Bitmap {
        surfaceView.isDrawingCacheEnabled = true
        surfaceView.buildDrawingCache(true)
        val bitmap: Bitmap = Bitmap.createBitmap(surfaceView.drawingCache)
        surfaceView.isDrawingCacheEnabled = false
        surfaceView.destroyDrawingCache()

        return bitmap
    }

    /** Classifies a frame. */
    private fun classifyFrame() {
        val timeBefore : Long = SystemClock.uptimeMillis() //log time
        // Classification is skipped until a camera device is open, in video mode as well.
        if ( classifier != null && cameraDevice != null) {
            classifier!!.enableScore = enableScore
            if (!isCameraMode){
                if (bitmap != null){
                    // In video mode the bitmap is recycled after each classification, so a fresh
                    // one is made at the model input size.
                    if(bitmap!!.isRecycled()){
                        bitmap = Bitmap.createBitmap(currentModelConfig.inputW, currentModelConfig.inputH, Bitmap.Config.ARGB_8888)
                    }

                } else {
                    bitmap = Bitmap.createBitmap(currentModelConfig.inputW, currentModelConfig.inputH, Bitmap.Config.ARGB_8888);

                }
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    bitmap = textureView!!.getBitmap(bitmap!!)
                } else {
                    try {
                        // On N and above the frame is copied from the ExoPlayer surface; below N
                        // it is read from the TextureView that MediaPlayer renders into.
                        PixelCopy.request(
                            playerView!!.videoSurfaceView as SurfaceView,
                            bitmap!!,
                            onPixelCopyFinishedListener!!,
                            Handler(pixelCopyThread!!.looper)
                        )
                        // The copy completes asynchronously; the bitmap is classified and
                        // recycled only once it is done.
                        pixelCopyDone.acquire()
                    } catch (e: RuntimeException) {
                        Log.e("POSE", "Failed to pixel copy")
                    }
                }
            }

            Log.d(TAG, "Timecost to before image getBitmap: " + (SystemClock.uptimeMillis() - timeBefore).toString())

            val timeBeforeClassify : Long = SystemClock.uptimeMillis() //log time
            Log.d(TAG, "Timecost to before image: " + (timeBeforeClassify - timeBefore).toString())
            classifier!!.classifyFrame(bitmap, rotate, cachedYuvBytes, rowStride, imageWidth, uvPixelStride)
            val imageClassifierTime: Long = SystemClock.uptimeMillis() - timeBeforeClassify //log time
            Log.d(TAG, "Timecost to classifyFrame from image classifier:" + imageClassifierTime.toString()) //log time

            Log.d("POSE", "frame classified")
            if (bitmap != null && !isCameraMode){
                bitmap!!.recycle()
            }
            if(enableSkeleton) {
                if(currentModelConfig.type == MODEL_TYPE.KEYPOINT && decreaseSkeletonDraw++ % 1 == 0){
                    try {
                        val currentModel = classifier!!.currentModel as KeypointModel
                        // If the config is not a KeypointModelConfig, the cast throws
                        // ClassCastException, which the outer catch logs.
                        val modelConfig = currentModelConfig as KeypointModelConfig
                        activity.runOnUiThread(Runnable {
                            try {
                                if(drawView!!.visibility == View.GONE){
                                    drawView!!.visibility = View.VISIBLE
                                }
                                drawView!!.setDrawPoint(
                                    currentModel.mPrintPointArray!!,
                                    modelConfig.outputW.toFloat() / modelConfig.inputW,
                                    modelConfig.threshold
                                )
                                Log.d("POSE", "drawing pose")
                                drawView!!.render()
                            }catch (e : RuntimeException){
                                Log.e("ERROR_DRAW_VIEW", e.toString())
                            }
                        })
                    } catch (e : RuntimeException){
                        Log.e("ERROR_DRAW_VIEW", e.toString())
                    }
                }
            }
            if (!enableSkeleton && drawView!!.visibility != View.GONE){
                activity.runOnUiThread(Runnable {
                    drawView!!.visibility = View.GONE
                })

            }
            // Keypoint output is sent no more often than every keypointLogInterval ms, 100 by
            // default.
            if (shouldLogKeypointOutput()) {
                lastKeypointLogTime = System.currentTimeMillis()
                val currentModel = classifier!!.currentModel!! as KeypointModel
                @Suppress("UNCHECKED_CAST")
                sendArrayEvent(currentModel.mPrintPointArray as Array<Any>, "output", "onKeypointOutput")
            }
            // onResult is sent at most every 500 ms. A negative avgFps is reported as 0.
            if( System.currentTimeMillis() - lastSendEventTime > MIN_SEND_EVENT_INTERVAL){
                lastSendEventTime = System.currentTimeMillis()
                val event: WritableMap = Arguments.createMap()
                event.putDouble("fps", if(classifier!!.avgFps < 0) 0.0 else classifier!!.avgFps )
                event.putString("engine", classifier?.currentFramework?.type.toString() )
                event.putString("model",  classifier?.modelConfig?.identifier)
                event.putDouble("inferenceTime", imageClassifierTime.toDouble())
                Utils.toWritableMap(classifier!!.inferenceAttributes, event)
                sendEvent("onResult", event);
            }
        }
    }


    fun sendEvent(name:String, data: WritableMap) {
        try {
            (getContext() as ReactContext)
                .getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(getId(), name, data)
        } catch (e: Exception) {
            Log.e("RNPoseCameraView", e.toString())
        }
    }

    private fun sendArrayEvent(data: Array<Any>, fieldName:String,  eventName: String) {
        val map = Arguments.createMap()
        map.putArray(fieldName, Utils.toWritableArray(data))
        sendEvent(eventName, map)
    }

    fun sendErrorEvent(name:String, e: Exception) {
        val map = Arguments.createMap()
        map.putString("description", e.message)
        sendEvent(name, map)
    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {}

    /** Opens the camera once the [TextureView] surface becomes available.  */
    private val surfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener{
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            Log.d("Camera", "camera open on surfaceTextureAvailable")

            // When the screen is turned on and TextureView is available, openCamera.
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            Log.d("Texture", "Texture destroyed")
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            Log.d("Texture", "Texture updated")
        }
    }

    /** Compares two `Size`s based on their areas.  */
    private class CompareSizesByArea : Comparator<Size> {
        override fun compare(lhs: Size, rhs: Size): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }
    /**
     * lastRunTime is taken before classifyFrame, so the delay counts the classification time. A 30
     * ms run reposts after 70 ms; a 120 ms run, or limitFPS off, reposts at once.
     */
    private val periodicClassify: Runnable = object : Runnable { // reposts itself on the background thread, at most every 100 ms when limitFPS is set
        override fun run() {
            // classifyFrame runs under lock, so stopBackgroundThread cannot clear runClassifier in
            // the middle of a classification.
            synchronized(lock) {
                if (runClassifier) {
                    lastRunTime = System.currentTimeMillis()
                    val timeBeforePeriodicClassify: Long = SystemClock.uptimeMillis()
                    classifyFrame()
                    Log.d(TAG, "Timecost for full operation: " + (SystemClock.uptimeMillis() - timeBeforePeriodicClassify).toString())
                }
            }
            val currentTime = System.currentTimeMillis()
            val lastRunTimeInterval = currentTime - lastRunTime
            if(runClassifier) {
                if (limitFPS && lastRunTimeInterval <= MIN_TIME_DIFF_MS) {
                    backgroundHandler!!.postDelayed(this, MIN_TIME_DIFF_MS - lastRunTimeInterval)
                } else {
                    backgroundHandler!!.post(this)
                }
            }
        }
    }

    private fun initialiseClassifier() {
        // Creates the classifier only once. pause, destroy and detach reset it to null so the next
        // resume builds it again.
        if (classifier == null) {
            classifier = ImageClassifier.create(
                activity,
                this,
                currentModelConfig
            )
        }
    }

    private fun shouldLogKeypointOutput() : Boolean = (currentModelConfig.type == MODEL_TYPE.KEYPOINT) && logKeypointOutput
            && (System.currentTimeMillis() - lastKeypointLogTime > keypointLogInterval)
    companion object {
        private const val TAG = "RNCameraView"
        private val HANDLE_THREAD_NAME = "CameraBackground"
        private const val MAX_PREVIEW_WIDTH = 1920
        private const val MAX_PREVIEW_HEIGHT = 1080
        const val MIN_TIME_DIFF_MS = 100

    }

    init {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The listener tells classifyFrame that a copy is done. PixelCopy needs API 24 and
            // above.
            onPixelCopyFinishedListener = PixelCopy.OnPixelCopyFinishedListener { pixelCopyDone.release() }
        }
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is attached to this view. Every id looked up below must exist in it, because
        // later code dereferences them with !!.
        val rootView = inflater.inflate(R.layout.pose_estimation, this, true)
        textureView = rootView.findViewById(R.id.texture)
        previewImage = rootView.findViewById(R.id.previewImage)
        layoutFrame = rootView.findViewById(R.id.layout_frame)
        drawView = rootView.findViewById(R.id.drawview)
        playerView = rootView.findViewById(R.id.video_view)
    }

}
