/*
 * Holds helpers for debug output and for passing native data to JS. writeImagesToFile saves a
 * bitmap as PNG and writeDataToFile appends text, each under a fixed folder on external storage,
 * creating missing parent folders first. toWritableMap and toWritableArray turn Kotlin maps and
 * arrays into React Native writable maps and arrays, calling each other for nested values so
 * nesting of any depth is converted.
 */
package com.pelnorex.poseestimation

import android.graphics.Bitmap
import android.os.Environment
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

const val WRITE_IMAGES_TO_FILE = true
const val WRITE_DATA_TO_FILE = true

class Utils {
  companion object {
    fun writeImagesToFile(bitmap: Bitmap?, fileName: String) {
      if (bitmap == null) {
        return
      }
      val root = Environment.getExternalStorageDirectory().toString()
      // The path is built from a fixed folder and fileName, so calling again with the same
      // fileName reuses one file.
      val filePath ="$root/Android/data/com.example/imageFiles/bitmap_$fileName.png"
      Log.d("writeImagesToFile", filePath)
      val file = File(filePath)
      if (!file.exists()) {
        file.parentFile.mkdirs()
        Log.d("FILENAME", "file does not exist creating")
        file.createNewFile()
      }
      // This stream truncates, so an existing image is replaced; the quality value 100 is ignored
      // by PNG, which is lossless.
      val out = FileOutputStream(filePath)
      try {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
      } catch (e: IOException) {
        e.printStackTrace()
      }
      out.close()
    }

    fun writeDataToFile(data: String, fileName: String) {
      val root = Environment.getExternalStorageDirectory().toString()
      // Same scheme as the image path, but under dataFiles with a .txt suffix.
      val filePath = "$root/Android/data/com.example/dataFiles/data_$fileName.txt"
      Log.d("writeDataToFile", data)
      val file = File(filePath)
      if (!file.exists()) {
        file.parentFile.mkdirs()
        Log.d("FILENAME", "file does not exist creating")
        file.createNewFile()
      }
      // Opened in append mode, so repeated calls with one fileName concatenate their data with no
      // separator; the caller supplies any newlines.
      val out = FileOutputStream(file, true)
      val writer = OutputStreamWriter(out)
      try {
        // use closes the writer, and with it the stream, even when appending fails.
        writer.use { it.append(data) }
        out.close()
      } catch (e: IOException) {
        Log.d("writing file", e.toString())
      }
    }

    /**
     * Converts into a fresh map created for this call.
     */
    fun toWritableMap(data: Map<String, Any?>?): WritableMap {
      return toWritableMap(data, Arguments.createMap())
    }

    /**
     * The Writable checks come before the Map and Array checks, so values that are already
     * converted are stored as they are. A null value reaches the last branch and is stored as the
     * string "null". A Float is stored as a Double; a Long is neither Int nor Double, so it also
     * ends up stored as a string. If an exception is thrown, the entries added so far are kept.
     */
    fun toWritableMap(data: Map<String, Any?>?, writableMap: WritableMap): WritableMap {
      // Null data returns the passed map unchanged, which is an empty map when called through the
      // one-argument overload.
      if (data == null) {
        return writableMap
      }
      try {
        for ((k, v) in data) {
          if (v is WritableMap) {
            writableMap.putMap(k, v)
          } else if (v is WritableArray) {
            writableMap.putArray(k, v)
          } else if (v is MutableMap<*, *>) {
            // Nested maps are converted recursively into their own new map; the cast does not
            // check the key type.
            writableMap.putMap(k, toWritableMap(v as MutableMap<String, Any?>))
          } else if (v is Array<*>) {
            writableMap.putArray(k, toWritableArray(v))
          } else if (v is FloatArray) {
            // The elements become Float objects, which toWritableArray stores as doubles.
            writableMap.putArray(k, toWritableArray(v.toTypedArray()))

          } else if (v is Int) {
            writableMap.putInt(k, v)
          } else if (v is Double) {
            writableMap.putDouble(k, v)
          } else if (v is Float) {
            writableMap.putDouble(k, v.toDouble())
          } else if (v is Boolean) {
            writableMap.putBoolean(k, v)
          } else if (v is String) {
            writableMap.putString(k, v)

          } else {
            writableMap.putString(k, v.toString())
          }
        }

      } catch (e: Exception) {
        Log.e("toWritableArray", e.toString())
      }
      return writableMap
    }

    /**
     * Converts into a fresh array created for this call.
     */
    fun toWritableArray(data: Array<*>?): WritableArray {
      return toWritableArray(data, Arguments.createArray())
    }

    /**
     * Mirrors the map version: same branch order, already-built writables stored as they are,
     * Float and FloatArray elements stored as doubles, and null or Long elements pushed as
     * strings. An exception stops the loop but keeps the elements pushed so far.
     */
    fun toWritableArray(data: Array<*>?, writableArray: WritableArray): WritableArray {
      if (data == null) {
        return writableArray
      }
      try {
        for (v in data) {
          if (v is WritableMap) {
            writableArray.pushMap(v)
          } else if (v is WritableArray) {
            writableArray.pushArray(v)
          } else if (v is MutableMap<*, *>) {
            writableArray.pushMap(toWritableMap(v as MutableMap<String, Any?>))
          } else if (v is Array<*>) {
            writableArray.pushArray(toWritableArray(v))
          } else if (v is FloatArray) {
            writableArray.pushArray(toWritableArray(v.toTypedArray()))
          } else if (v is Int) {
            writableArray.pushInt(v)
          } else if (v is Double) {
            writableArray.pushDouble(v)
          } else if (v is Float) {
            writableArray.pushDouble(v.toDouble())
          } else if (v is Boolean) {
            writableArray.pushBoolean(v)
          } else if (v is String) {
            writableArray.pushString(v)
          } else {
            writableArray.pushString(v.toString())
          }
        }
      } catch (e: Exception) {
        Log.e("toWritableArray", e.toString())
      }

      return writableArray;
    }
  }
}
