/*
 * Puts a model file in the app cache and downloads it only when no cached copy passes the load
 * check. Every path reports back exactly once through the completion callback, with either an
 * error or a file. loadModel checks the cache first, deletes a copy that fails, downloads from the
 * URL, and then verifies the new file. The download blocks the calling thread.
 */
package com.pelnorex.poseestimation

import android.app.Activity
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.channels.Channels

class Downloader {
    companion object {
        fun loadModel(
            activity: Activity,
            identifier: String,
            downloadUrl: String,
            extension: String,
            completion: (Exception?, File?) -> Unit
        ) {
            // The cache file name joins identifier and extension, so "pose" and "tflite" give
            // pose.tflite.
            val modelFile = activity.cacheDir.resolve("$identifier.$extension")
            if (modelFile.exists()) {
                val error = verifyFile(activity, modelFile, extension)
                if (error == null) {
                    completion(null, modelFile)
                    return
                } else {
                    // A cached file that fails the check is removed, so the download below writes
                    // a fresh copy.
                    modelFile.delete()
                }
            }

            try {
                val url = URL(downloadUrl)
                val rbc = Channels.newChannel(url.openStream())
                val fos = FileOutputStream(modelFile.path)
                // Copies until the stream ends, writing from offset 0 of the file. Both are closed
                // afterwards, so the file is complete before it is verified.
                rbc.use { fos.use { fos.channel.transferFrom(rbc, 0, java.lang.Long.MAX_VALUE) } }
            } catch (e: Exception) {
                completion(e, null)
                return
            }

            // verify file
            val error = verifyFile(activity, modelFile, extension)
            if (error == null) {
                completion(null, modelFile)
            } else {
                completion(error, null)
            }
        }

        /**
         * Returns null when the file is usable and the error otherwise. Any extension other than
         * tflite is rejected without reading the file.
         */
        private fun verifyFile(activity: Activity, modelFile: File, extension: String): Exception? {
            return when (extension) {
                "tflite" ->
                    try {
                        Interpreter(modelFile).close()
                        // The model loaded without error
                        null
                    } catch (e: Exception) {
                        e
                    }
                else -> Exception("Unknown file type")
            }
        }
    }
}
