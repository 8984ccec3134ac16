/*
 * Turns camera frames and bitmaps into model input. copyYuvPlanes and fillBytes copy the planes of
 * a camera Image into byte arrays kept between frames. loadYUV then samples those bytes, converts
 * YUV to RGB, scales, letterboxes and rotates to the output size, and writes ARGB ints to a pixel
 * array, B, G, R floats to a buffer, or both. loadYUVForTflite rewinds the buffer and calls
 * loadYUV for floats only, while loadBitmapForTflite fills the same kind of buffer from a Bitmap,
 * normalized and ordered as the model config says. Planes must be copied before loadYUV runs.
 */
package com.pelnorex.poseestimation

import android.graphics.Bitmap
import android.media.Image
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Holds only a log tag; the conversion code lives in the top-level functions below.
 */
class YUVProcess {
  companion object {
    const val TAG = "YUVProcess"
  }
}

/**
 * Pixels that fall outside the scaled image get this value in all three channels, giving opaque
 * black in the pixel array and 0.0 floats.
 */
val borderColor = 0

fun fillBytes(planes: Array<Image.Plane>, yuvBytes: Array<ByteArray?>) {
  // Because of the variable row stride it's not possible to know in
  // advance the actual necessary dimensions of the yuv planes.
  for (i in planes.indices) {
    val buffer = planes[i].buffer
    // Rewinding lets the bulk copy start at byte 0 even if the buffer was read before.
    buffer.rewind()
    // A new array is made only when the plane size changes, so frames of a steady size reuse the
    // cached arrays.
    if (null == yuvBytes[i] || yuvBytes[i]!!.size != buffer.capacity()) {
      yuvBytes[i] = ByteArray(buffer.capacity())
    }
    // Bulk copy of the whole buffer into the cached array, the same as ByteBuffer.get(byte[]).
    buffer[yuvBytes[i]]
  }
}

/**
 * Copies the raw Y, U and V plane bytes; it does no colour conversion.
 * It returns the same array it filled, so the caller can pass it back as the cache next frame.
 */
fun copyYuvPlanes(image: Image, cachedYuvBytes: Array<ByteArray?>?): Array<ByteArray?> {
  var yuvBytes = cachedYuvBytes
  // A missing cache, or one of the wrong size, is replaced by three empty slots; fillBytes indexes
  // this array by plane number, so the image may have at most three planes.
  if (null == yuvBytes || yuvBytes.size != 3) {
    yuvBytes = arrayOfNulls(3)
  }
  // Image has 3 planes: Y, U and V

  fillBytes(image.planes, yuvBytes)

  return yuvBytes
}

fun loadYUVForTflite(
  cachedYuvBytes: Array<ByteArray?>, rotate: Int, rowStride: Int, uvPixelStride: Int,
  imageWidth: Int, outputWidth: Int, outputHeight: Int, tfliteData: ByteBuffer
) {
  // Rewinding makes each frame's floats overwrite the previous frame's from position 0.
  tfliteData.rewind()
  loadYUV(
    cachedYuvBytes, rotate, rowStride, uvPixelStride, imageWidth, outputWidth, outputHeight, null,
    tfliteData
  )
}

// Fills tfliteData with the normalized bitmap pixels in the model's input channel order
fun loadBitmapForTflite(bitmap: Bitmap, rotate: Int, pixels: IntArray, tfliteData: ByteBuffer, modelConfig: ModelConfig) {
  tfliteData.rewind()

  // Reads the whole bitmap in row-major order, so pixels must hold at least width times height
  // ints.
  bitmap.getPixels(
    pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height
  )

  val startTime = SystemClock.uptimeMillis()

  var idx = 0
  // i and j only count iterations; idx walks the pixels array in its row-major order.
  for (i in 0 until bitmap.width) {
    for (j in 0 until bitmap.height) {
      val pixel = pixels[idx++]
      // Alpha is dropped; each channel is taken from its own byte of the ARGB int.
      var r = (pixel shr 16 and 0xFF).toFloat()
      var g = (pixel shr 8 and 0xFF).toFloat()
      var b = (pixel and 0xFF).toFloat()

      when (modelConfig.normalizationType) {
        NORMALIZATION_TYPE.RANGE_0_1 -> {
          r /= 255.0f
          g /= 255.0f
          b /= 255.0f
        }
        NORMALIZATION_TYPE.RANGE_1_1 -> {
          // Maps 0 to -1.0, 127.5 to 0.0 and 255 to 1.0.
          r = (r / 127.5 - 1.0).toFloat()
          g = (g / 127.5 - 1.0).toFloat()
          b = (b / 127.5 - 1.0).toFloat()
        }
        else -> {}
      }

      // Any format other than BGR or RGB writes no floats for the pixel.
      when (modelConfig.inputFormat) {
        INPUT_FORMAT.BGR -> {
          tfliteData.putFloat(b)
          tfliteData.putFloat(g)
          tfliteData.putFloat(r)
        }
        INPUT_FORMAT.RGB -> {
          tfliteData.putFloat(r)
          tfliteData.putFloat(g)
          tfliteData.putFloat(b)
        }
        else -> {}
      }

    }
  }
  val elapsedTime = SystemClock.uptimeMillis() - startTime
  Log.d("YUVProcess", "Timecost to convert bitmap to tflite: $elapsedTime")
}

// Converts the cached YUV planes to RGB, scaled and cropped to the output size and rotated by `rotate` degrees.
// Pixels receives ARGB ints, tfliteData receives B, G, R floats, when given.
fun loadYUV(
  cachedYuvBytes: Array<ByteArray?>, rotate: Int, rowStride: Int, uvPixelStride: Int,
  imageWidth: Int, outputWidth: Int, outputHeight: Int, pixels: IntArray?, tfliteData: ByteBuffer?
) {
  val startTime = System.currentTimeMillis()
  // Number of columns and rows walked over, in the orientation of the source image
  val columns: Int
  val rows: Int
  // Any rotation other than 0, 90, 180 or 270 leaves zero rows and columns, and the later when has
  // no branch for it, so nothing is written.
  when (rotate) {
    0, 180 -> {
      columns = outputWidth
      rows = outputHeight
    }
    90, 270 -> {
      columns = outputHeight
      rows = outputWidth
    }
    else -> {
      columns = 0
      rows = 0
    }
  }
  // Source height in rows is the number of luma bytes per row stride, capped by the chroma plane,
  // which holds one row for every two luma rows. For example, rowStride 640 with a 307200-byte Y
  // plane and a 153600-byte U plane gives min(480, 480) = 480.
  val pixelHeight = min(
    cachedYuvBytes[0]!!.size / rowStride,
    cachedYuvBytes[1]!!.size / rowStride * 2
  )
  // Row padding is the part of each stride past the visible width; stride 640 and width 600 give
  // pixelWidth 600 and rowPadding 40.
  val pixelWidth = min(rowStride, imageWidth)
  val rowPadding = rowStride - imageWidth
  val imageRatio = pixelWidth.toDouble() / pixelHeight
  val outputRatio = outputWidth.toDouble() / outputHeight
  // crop_x and crop_y are the border widths, in output pixels, on each side. For a 640 by 480
  // source into 192 by 192, imageRatio 1.33 exceeds outputRatio 1.0, so crop_x is 0 and crop_y is
  // (640 * 192 / 192 - 480) * 192 / 1280 = 24 rows top and bottom, leaving 144 rows for the image.
  val crop_x = if (imageRatio < outputRatio) ((outputRatio * pixelHeight - pixelWidth)
    * outputHeight / (pixelHeight * 2)).toInt()
  else 0
  val crop_y =
    if (imageRatio > outputRatio) ((pixelWidth.toDouble() * outputHeight / outputWidth - pixelHeight) * outputWidth / (pixelWidth * 2)).toInt()
    else 0
  var uvColumn = 0
  var uvIndex = 0
  // Chroma reads are bounded by the U array's length; V is read at the same index, so its array
  // must be at least as long.
  val cbCrLength = cachedYuvBytes[1]!!.size

  when (rotate) {
    0 -> {
      var pixelIndex = 0
      for (j in 0 until rows) {
        // i runs from right to left while pixelIndex counts up, so each output row starts from the
        // rightmost source column and the image comes out mirrored.
        for (i in columns - 1 downTo 0) {
          val x = (i - crop_x) * pixelWidth / (columns - crop_x * 2)
          // Continuing the example above, j = 24 gives y = 0, j = 167 gives 143 * 480 / 144 = 476,
          // and j = 168 gives 480, which falls outside and is drawn as border.
          val y = (j - crop_y) * pixelHeight / (rows - crop_y * 2)
          val r: Int
          val g: Int
          val b: Int
          if (x < 0 || pixelWidth <= x || y < 0 || pixelHeight <= y) {
            // outside of cropping area
            r = borderColor
            g = borderColor
            b = borderColor
          } else {
            val position = y * rowStride + x
            // chroma is read one column further when x is on a pixel stride boundary
            uvColumn =
              if (x % uvPixelStride == 0) x + 1 else x
            // There are half as many chroma rows as luma rows, hence y / 2, and the chroma planes
            // are indexed with the luma rowStride.
            uvIndex = y / 2 * rowStride + uvColumn
            val luma = cachedYuvBytes[0]!![position].toInt() and 0xff
            var u: Int
            var v: Int
            // An index past the chroma data leaves u and v at 0, which centre to -128 each; luma
            // 100 then gives r = 0, g = 235, b = 0.
            if (uvIndex >= cbCrLength) {
              u = 0
              v = 0
            } else {
              u = cachedYuvBytes[1]!![uvIndex].toInt() and 0xff
              v = cachedYuvBytes[2]!![uvIndex].toInt() and 0xff
            }
            u -= 128
            v -= 128
            var tmp: Double
            // These are full-range BT.601 coefficients, and each channel is clamped to 0..255. For
            // example, luma = 128 with u = v = 128 centres to 0 and gives grey (128, 128, 128).
            tmp = luma + v * 1.402
            r = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma - u * 0.344 - v * 0.71414
            g = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma + u * 1.772
            b = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()
          }

          pixels?.let {
            // -0x1000000 is 0xFF000000 as a signed Int, the opaque alpha byte.
            it[pixelIndex] =
              -0x1000000 or (r and 0xFF shl 16) or (g and 0xFF shl 8) or (b and 0xFF)
          }

          // Floats go out as raw 0 to 255 values in B, G, R order; no normalization from the model
          // config is applied here.
          if (tfliteData != null) {
            tfliteData.putFloat(b.toFloat())
            tfliteData.putFloat(g.toFloat())
            tfliteData.putFloat(r.toFloat())
          }
          // pixelIndex keeps counting across rows, so it reaches rows times columns entries in
          // all.
          pixelIndex++
        }
      }
    }
    90 -> {
      var pixelIndex = 0
      for (j in 0 until rows) {
        for (i in columns - 1 downTo 0) {
          // For 90 degrees the outer loop picks the source column through x and the inner loop
          // picks the source row through y, and the row padding is subtracted from x.
          val x = (j + crop_x) * pixelWidth / (rows - crop_x * 2) - rowPadding
          val y = (outputHeight - i - 1 + crop_y) * pixelHeight / (columns - crop_y * 2)
          val r: Int
          val g: Int
          val b: Int
          if (x < 0 || pixelWidth <= x || y < 0 || pixelHeight <= y) {
            // outside of cropping area
            r = borderColor
            g = borderColor
            b = borderColor
          } else {
            val position = y * rowStride + x
            // chroma is read one column further when x is on a pixel stride boundary
            uvColumn =
              if (x % uvPixelStride == 0) x + 1 else x
            uvIndex = y / 2 * rowStride + uvColumn
            val luma = cachedYuvBytes[0]!![position].toInt() and 0xff
            var u: Int
            var v: Int
            if (uvIndex >= cbCrLength) {
              u = 0
              v = 0
            } else {
              u = cachedYuvBytes[1]!![uvIndex].toInt() and 0xff
              v = cachedYuvBytes[2]!![uvIndex].toInt() and 0xff
            }
            u -= 128
            v -= 128
            var tmp: Double
            tmp = luma + v * 1.402
            r = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma - u * 0.344 - v * 0.71414
            g = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma + u * 1.772
            b = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()
          }

          pixels?.let {
            it[pixelIndex] =
              -0x1000000 or (r and 0xFF shl 16) or (g and 0xFF shl 8) or (b and 0xFF)
          }

          if (tfliteData != null) {
            tfliteData.putFloat(b.toFloat())
            tfliteData.putFloat(g.toFloat())
            tfliteData.putFloat(r.toFloat())
          }
          pixelIndex++
        }
      }
    }
    180 -> {
      var pixelIndex = 0
      for (j in 0 until rows) {
        for (i in columns - 1 downTo 0) {
          // For 180 degrees, x grows along each output row and y falls from one output row to the
          // next.
          val x = (outputWidth - i - 1 + crop_x) * pixelWidth / (columns - crop_x * 2) - rowPadding
          val y = (outputHeight - j - 1 - crop_y) * pixelHeight / (rows - crop_y * 2)
          val r: Int
          val g: Int
          val b: Int
          if (x < 0 || pixelWidth <= x || y < 0 || pixelHeight <= y) {
            // outside of cropping area
            r = borderColor
            g = borderColor
            b = borderColor
          } else {
            val position = y * rowStride + x
            // chroma is read one column further when x is on a pixel stride boundary
            uvColumn =
              if (x % uvPixelStride == 0) x + 1 else x
            uvIndex = y / 2 * rowStride + uvColumn
            val luma = cachedYuvBytes[0]!![position].toInt() and 0xff
            var u: Int
            var v: Int
            if (uvIndex >= cbCrLength) {
              u = 0
              v = 0
            } else {
              u = cachedYuvBytes[1]!![uvIndex].toInt() and 0xff
              v = cachedYuvBytes[2]!![uvIndex].toInt() and 0xff
            }
            u -= 128
            v -= 128
            var tmp: Double
            tmp = luma + v * 1.402
            r = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma - u * 0.344 - v * 0.71414
            g = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma + u * 1.772
            b = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()
          }

          pixels?.let {
            it[pixelIndex] =
              -0x1000000 or (r and 0xFF shl 16) or (g and 0xFF shl 8) or (b and 0xFF)
          }

          if (tfliteData != null) {
            tfliteData.putFloat(b.toFloat())
            tfliteData.putFloat(g.toFloat())
            tfliteData.putFloat(r.toFloat())
          }
          pixelIndex++
        }
      }
    }
    270 -> {
      var pixelIndex = 0
      for (j in 0 until rows) {
        for (i in columns - 1 downTo 0) {
          // For 270 degrees, x falls from one output row to the next, and y falls along each row
          // as i counts down.
          val x = (outputWidth - j - 1 + crop_x) * pixelWidth / (rows - crop_x * 2) - rowPadding
          val y = (i - crop_y) * pixelHeight / (columns - crop_y * 2)
          val r: Int
          val g: Int
          val b: Int
          if (x < 0 || pixelWidth <= x || y < 0 || pixelHeight <= y) {
            // outside of cropping area
            r = borderColor
            g = borderColor
            b = borderColor
          } else {
            val position = y * rowStride + x
            // chroma is read one column further when x is on a pixel stride boundary
            uvColumn =
              if (x % uvPixelStride == 0) x + 1 else x
            uvIndex = y / 2 * rowStride + uvColumn
            val luma = cachedYuvBytes[0]!![position].toInt() and 0xff
            var u: Int
            var v: Int
            if (uvIndex >= cbCrLength) {
              u = 0
              v = 0
            } else {
              u = cachedYuvBytes[1]!![uvIndex].toInt() and 0xff
              v = cachedYuvBytes[2]!![uvIndex].toInt() and 0xff
            }
            u -= 128
            v -= 128
            var tmp: Double
            tmp = luma + v * 1.402
            r = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma - u * 0.344 - v * 0.71414
            g = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()

            tmp = luma + u * 1.772
            b = if (tmp < 0) 0 else if (tmp > 255) 255 else tmp.toInt()
          }

          pixels?.let {
            it[pixelIndex] =
              -0x1000000 or (r and 0xFF shl 16) or (g and 0xFF shl 8) or (b and 0xFF)
          }

          if (tfliteData != null) {
            tfliteData.putFloat(b.toFloat())
            tfliteData.putFloat(g.toFloat())
            tfliteData.putFloat(r.toFloat())
          }
          pixelIndex++
        }
      }
    }
  }
  // The cost is logged on every call in wall-clock milliseconds, while the bitmap path uses the
  // uptime clock.
  val timecost = System.currentTimeMillis() - startTime
  Log.d("YUVProcess", "Timecost to loadYUV: $timecost")
}
