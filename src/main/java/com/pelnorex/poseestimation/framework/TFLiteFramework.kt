/*
 * Runs a TensorFlow Lite model behind FrameworkDefinition. loadModel builds an Interpreter with a
 * GPU delegate and sizes a direct input buffer from the config's input width and height.
 * loadBitmap and loadYUV write a frame into that buffer through shared helpers, and runInference
 * feeds it to the interpreter. Results land in the outputs map that setModelOutput gave to the
 * output object. Call loadModel before loading frames, since they dereference inputBuffer with !!.
 * close releases the interpreter and delegate, and restart reloads the remembered file.
 */
package com.pelnorex.poseestimation.framework

import android.app.Activity
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.util.Log

import com.facebook.common.internal.ByteStreams
import com.pelnorex.poseestimation.ModelConfig
import com.pelnorex.poseestimation.loadBitmapForTflite
import com.pelnorex.poseestimation.loadYUVForTflite
import com.pelnorex.poseestimation.modeloutput.ModelOutput
import com.pelnorex.poseestimation.modeloutput.TfLiteModelOutput

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.HashMap

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

class TFLiteFramework(private var activity: Activity, private var modelConfig: ModelConfig) :
    FrameworkDefinition {
    companion object{
        val TAG:String = "TfLiteFramework"
    }

    override val type: FRAMEWORK_TYPE = FRAMEWORK_TYPE.TFLITE
    override var isReady: Boolean = false
    val DIM_BATCH_SIZE = 1
    val DIM_PIXEL_SIZE = 3
    val NUM_BYTES_PER_CHANNEL = 4
    private var tfLiteModelOutput: TfLiteModelOutput? = null
    private var tflite: Interpreter? = null
    private var gpuDelegate:GpuDelegate? = null

    /** A ByteBuffer to hold image data, to be fed into TensorFlow Lite as inputs. */
    private var inputBuffer: ByteBuffer? = null
    private var inputs: Array<Any?>? = null
    /**
     * The same map instance is given to the output object and passed to the interpreter, so
     * results appear where the output object reads them; keys are output tensor indices.
     */
    private val outputs: MutableMap<Int, Any> = HashMap()
    /**
     * Remembered so restart can reload the same model.
     */
    private var modelFile:File? = null

    override fun setModelOutput(modelOutput: ModelOutput) {
        // The cast throws ClassCastException for any other ModelOutput type.
        this.tfLiteModelOutput = modelOutput as TfLiteModelOutput
        tfLiteModelOutput?.setOutputBuffer(outputs)
    }

    override fun loadBitmap(
        bitmap: Bitmap,
        rotate: Int,
        pixelsBuffer: IntArray,
        modelConfig: ModelConfig
    ) {
        loadBitmapForTflite(bitmap, rotate, pixelsBuffer, inputBuffer!!, modelConfig)
    }

    override fun loadYUV(
        cachedYuvBytes: Array<ByteArray?>,
        rotate: Int,
        rowStride: Int,
        uvPixelStride: Int,
        imageWidth: Int,
        outputWidth: Int,
        outputHeight: Int
    ) {
        loadYUVForTflite(cachedYuvBytes, rotate, rowStride, uvPixelStride, imageWidth, outputWidth,  outputHeight, inputBuffer!!)
    }

    override fun loadModel(modelFile: File):Exception?
    {
        this.modelFile = modelFile
        val tfliteOptions = Interpreter.Options()
        tfliteOptions.setNumThreads(4)
        // A fresh delegate is created on each load; close releases it.
        this.gpuDelegate = GpuDelegate()
        tfliteOptions.addDelegate(gpuDelegate)
        try {
            tflite = Interpreter(modelFile, tfliteOptions)
        }
        catch(e: Exception)
        {
            // On failure isReady is not set and no input buffer is built, so frame loading and
            // inference stay unusable.
            return e
        }
        // Float input: for inputW = inputH = 257 this is 1*257*257*3*4 = 792,588 bytes.
        val bufferSize = DIM_BATCH_SIZE * modelConfig.inputW * modelConfig.inputH * DIM_PIXEL_SIZE * NUM_BYTES_PER_CHANNEL
        inputBuffer = ByteBuffer.allocateDirect(bufferSize)
        inputBuffer!!.order(ByteOrder.nativeOrder())
        // The buffer is the only input, so it is tensor index 0.
        inputs = arrayOf<Any?>(inputBuffer!!);
        isReady = true
        return null
    }

    override fun checkApplicability(): Boolean {
        return true
    }

    override fun runInference(): Boolean {
        Log.d(TAG, "Starting TfLite Inference")
        // Returns false before a successful load and after close, since close nulls tflite.
        if (tflite != null && inputs != null) {
            tflite!!.runForMultipleInputsOutputs(inputs!!, outputs)
            Log.d(TAG, "Done TfLite Inference")
            return true
        }
        return false
    }

    /** Builds a string of the first 100 bytes of the input buffer for logging. */
    fun generateLoggingStringForInputBuffer():String {
        // Rewinding first reads from byte 0 whatever position the fill left, and rewinding after
        // leaves the buffer at 0 for the next reader; a buffer shorter than 100 bytes would throw
        // BufferUnderflowException.
        inputBuffer!!.rewind()
        var log  = ""
        val pixelsInInput = 100
        for (i in 0 until pixelsInInput) {
            log = log + ", " + inputBuffer!!.get()    // Raw input byte
        }
        inputBuffer!!.rewind()
        return log
    }

    /** Closes the interpreter and reloads the last loaded model file. */
    override fun restart(): Exception?
    {
        // Needs an earlier loadModel call, since modelFile!! throws otherwise. Any error from the
        // reload is returned.
        isReady = false
        // Closing first releases the old interpreter and delegate before loadModel creates new
        // ones.
        close()
        return loadModel(modelFile!!)
    }

    override fun close() {
        isReady = false
        // Null checks plus nulling out make close safe to call repeatedly.
        if(tflite != null)
        {
            tflite!!.close()
            tflite = null
        }
        if(gpuDelegate != null)
        {
            gpuDelegate!!.close()
            gpuDelegate = null
        }
    }

    /**
     * Maps the model bytes read-only, using the offset and length from a descriptor over a cached
     * copy of the asset.
     */
    @Throws(IOException::class)
    private fun loadModelFile(activity: Activity, modelPath: String): MappedByteBuffer {
        val fileDescriptor = openAssetFile(modelPath)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
    }
    /** Throws FileNotFoundException for any I/O failure as well */
    @Throws(IOException::class)
    fun openAssetFile(filename: String): AssetFileDescriptor {
        try {
            val file = copyToCacheFile(filename)
            // The descriptor spans the whole cached file, from offset 0 to its length.
            return AssetFileDescriptor(
                ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY
                ), 0, file.length()
            )
        } catch (e: FileNotFoundException) {
            throw e
        } catch (e: IOException) {
            throw FileNotFoundException(e.message)
        }
    }

    @Throws(IOException::class)
    fun copyToCacheFile(assetPath: String): File {
        // The cache path mirrors the asset path, so nested asset paths need the parent directories
        // made next.
        val file: File = File(activity.cacheDir, assetPath)
        file.parentFile.mkdirs()
        val inStream: InputStream = activity.getAssets().open(assetPath, AssetManager.ACCESS_BUFFER)
        try {
            // false truncates any existing file, so each call recopies the asset in full.
            val outStream = FileOutputStream(file, false)
            try {
                ByteStreams.copy(inStream, outStream)
            } finally {
                outStream.close()
            }
        } finally {
            inStream.close()
        }
        return file
    }
}
