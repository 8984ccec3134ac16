/*
 * Converts a YUV_420_888 camera Image into an RGB Bitmap in two stages. First, one of two packers
 * copies the cropped planes into an NV21 byte buffer, turning and padding the picture as it goes.
 * Then a RenderScript YUV-to-RGB intrinsic renders that buffer into the bitmap. The public method
 * owns the shared state: it rebuilds the packing buffer, the scratch rows and both allocations
 * whenever the bitmap's size changes. The packers read the pixelCount and tempBuffer it has set.
 * One packer fills the padding with black, the other with repeated edge rows.
 */
package com.pelnorex.poseestimation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import java.nio.ByteBuffer

/**
 * Keeps one RenderScript context and intrinsic for its lifetime and reuses its buffers across
 * calls; yuvToRgb is synchronized on the instance, so two threads never pack into the same buffer
 * at once.
 */
class YuvToRgbConverter(context: Context) {

    private val rs = RenderScript.create(context)
    /**
     * Writes four unsigned bytes per output pixel.
     */
    private val scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
    /**
     * Number of output pixels, which is also the byte length of the Y section and so the index
     * where the interleaved chroma starts; -1 until the first call sets it.
     */
    private var pixelCount: Int = -1
    private lateinit var yuvBuffer: ByteBuffer
    private lateinit var inputAllocation: Allocation
    private lateinit var outputAllocation: Allocation


    private var rowBuffer: ByteArray = byteArrayOf()
    /**
     * Scratch rows holding one cropped plane at a time, copied out of the plane buffer so the
     * rotation loops can read rows and columns in any order.
     */
    private var tempBuffer: Array<ByteArray> = emptyArray()

    @Synchronized
    fun yuvToRgb(image: Image, output: Bitmap, rotate: Int, copyBorder: Boolean) {
        // The first call always counts as a change because lastWidth and lastHeight start at 0, so
        // the lateinit fields are set before they are read.
        val isSizeChange = !(lastWidth == output.width && lastHeight == output.height)
        if (isSizeChange) {
            pixelCount = output.width * output.height
            val pixelSizeBits = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888)
            // With 12 bits per pixel for YUV_420_888, a 640x640 bitmap gives 409600 * 12 / 8 =
            // 614400 bytes: 409600 Y bytes followed by 204800 interleaved V and U bytes.
            yuvBuffer = ByteBuffer.allocateDirect(pixelCount * pixelSizeBits / 8)
            rowBuffer = ByteArray(image.planes[0].rowStride)
            // Sized from the image present when the output size changes; later frames at the same
            // output size reuse these rows, so their crop height and luma row stride are taken
            // from this frame.
            tempBuffer = Array(image.cropRect.height()) {
                ByteArray(image.planes[0].rowStride)
            }
        }
        yuvBuffer.rewind()

        // Both packers lay out the same NV21 buffer and differ only in what they write into the
        // padding.
        if (copyBorder) {
            imageToByteBufferCopyBorder(
                image, yuvBuffer.array(), rotate, isSizeChange, output.height
            )
        } else {
            imageToByteBuffer(
                image, yuvBuffer.array(), rotate, isSizeChange, output.height
            )
        }

        if (isSizeChange) {
            // The input is a flat allocation of YUV elements tagged NV21, sized to the packed byte
            // count rather than to a width and height.
            val yuvType = Type.Builder(rs, Element.YUV(rs))
                .setYuvFormat(ImageFormat.NV21)
                .create()
            inputAllocation = Allocation.createSized(rs, yuvType.element, yuvBuffer.array().size)

            outputAllocation = Allocation.createFromBitmap(rs, output)
        }

        // These steps must follow the packing: the intrinsic decodes the NV21 bytes into
        // outputAllocation, and copyTo writes the RGB pixels into the caller's bitmap.
        inputAllocation.copyFrom(yuvBuffer.array())
        scriptYuvToRgb.setInput(inputAllocation)
        scriptYuvToRgb.forEach(outputAllocation)
        outputAllocation.copyTo(output)

        // Recorded only after a conversion completes, so if anything above throws, the next call
        // still sees a size change and rebuilds.
        lastWidth = output.width
        lastHeight = output.height
    }

    private var lastWidth = 0
    private var lastHeight = 0

    /**
     * Packs the cropped planes into outputBuffer in NV21 order, turning the picture by rotate and
     * adding black padding split evenly before and after it. For each plane it first copies the
     * cropped rows into tempBuffer. It then walks them in the order that rotate chooses, writing
     * bytes outputStride apart from outputOffset. A rotate value other than 0, 90, 180 or 270
     * writes nothing for any plane, so the buffer keeps its previous contents.
     */
    private fun imageToByteBuffer(
        image: Image,
        outputBuffer: kotlin.ByteArray,
        rotate: kotlin.Int,
        needInitializeOutputBuffer: kotlin.Boolean,
        outputHeight: kotlin.Int
    ) {
        assert(image.format == ImageFormat.YUV_420_888)

        val cropRect = image.cropRect

        val planes = image.planes
        // Rows missing between the crop height and the output height, split above and below
        val heightDiff = outputHeight - cropRect.height()
        // Planes come as Y, U (Cb), V (Cr); each gets its own start index and step in the NV21
        // output.
        for ((i, plane) in planes.withIndex()) {
            val outputStride: Int
            var outputOffset: Int

            when (i) {
                0 -> {
                    outputStride = 1
                    outputOffset = 0
                }

                // U bytes land on the odd positions after the Y section, for example 409601,
                // 409603 and so on for a 640x640 output, because NV21 puts V before U in each
                // pair.
                1 -> {
                    outputStride = 2
                    // For NV21 format, Cb and Cr are interleaved in the buffer
                    outputOffset = pixelCount + 1
                }

                2 -> {
                    outputStride = 2
                    // For NV21 format, Cb and Cr are interleaved in the buffer
                    outputOffset = pixelCount
                }

                else -> {
                    // Image contains more than 3 planes, something strange is going on
                    continue
                }
            }

            val planeBuffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride

            // For multi-planar yuv images, assuming yuv420 with 2x2 chroma subsampling.
            val planeCropRect = if (i == 0) {
                cropRect
            } else {
                // Integer halving: a crop with left 1 and right 641 gives chroma columns 0 to 320.
                Rect(
                    cropRect.left / 2,
                    cropRect.top / 2,
                    cropRect.right / 2,
                    cropRect.bottom / 2
                )
            }
            val planeWidth = planeCropRect.width()
            val planeHeight = planeCropRect.height()
            // Only Y can take the short branch, since chroma has outputStride 2; with pixelStride
            // 1 the formula still gives planeWidth, and with pixelStride 2 a 320-sample row gives
            // (320 - 1) * 2 + 1 = 639 bytes.
            val rowLength = if (pixelStride == 1 && outputStride == 1) {
                planeWidth
            } else {
                // Take into account that the stride may include data from pixels other than this
                // particular plane and row, and that could be between pixels and not after every
                // pixel:
                //
                // |---- Pixel stride ----|                    Row ends here --> |
                // | Pixel 1 | Other Data | Pixel 2 | Other Data | ... | Pixel N |
                //
                // We need to get (N-1) * (pixel stride bytes) per row + 1 byte for the last pixel
                (planeWidth - 1) * pixelStride + 1
            }

            // Scales the missing rows to this plane. For a 640x480 crop and a 640x640 output,
            // heightDiff is 160: Y gets all 160 and chroma gets 160 * 240 / 480 = 80.
            val planeHeightDiff = heightDiff * planeHeight / cropRect.height()

            for (row in 0 until planeHeight) {
                // Seeks to the crop's first sample in this row; rows are rowStride apart and
                // samples pixelStride apart, so any bytes past the row's end are skipped.
                planeBuffer.position(
                    (row + planeCropRect.top) * rowStride + planeCropRect.left * pixelStride
                )
                // Only planeHeight rows are filled, so chroma uses the first half of tempBuffer
                // and never reads the rest.
                planeBuffer.get(tempBuffer[row], 0, rowLength)
            }

            // fill
            val fillColor = if (i == 0) {
                // Y of 0 with neutral chroma of 0x80 decodes to black.
                0.toByte()
            } else {
                0x80.toByte()
            }
            // Half of the padding goes on each side: with heightDiff 160 that is 80 luma rows and
            // 40 chroma rows per side, so Y ends up 80 + 480 + 80 = 640 rows and chroma 40 + 240 +
            // 40 = 320.
            val fillWide = planeHeightDiff / 2

            // rotate
            when (rotate) {
                // Rows go out top to bottom, but each row is read from its last sample to its
                // first, so the picture is mirrored left to right.
                0 -> {
                    // copy Y by all row
                    for (i in 0 until fillWide) {
                        for (j in planeWidth - 1 downTo 0) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                    }
                    for (row in 0 until planeHeight) {
                        for (j in planeWidth - 1 downTo 0) {
                            // j * pixelStride picks this plane's sample and skips the other
                            // channel's bytes when the plane is interleaved; for example, sample 5
                            // is at byte 10 when pixelStride is 2.
                            outputBuffer[outputOffset] = tempBuffer[row][j * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                    for (i in 0 until fillWide) {
                        for (j in planeWidth - 1 downTo 0) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                    }
                }

                // Each source column becomes one output row read from bottom to top, a clockwise
                // quarter turn. The padding sits at both ends of each output row, so for a 640x480
                // crop with fillWide 80 this gives 640 rows of 80 + 480 + 80 = 640 samples.
                90 -> {
                    for (col in 0 until planeWidth) {
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                        for (row in planeHeight - 1 downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[row][col * pixelStride]
                            outputOffset += outputStride
                        }
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                    }
                }

                // Rows are written bottom to top with each row read left to right, which flips the
                // picture upside down without mirroring its columns.
                180 -> {
                    for (i in 0 until fillWide) {
                        for (col in 0 until planeWidth) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                    }
                    for (row in planeHeight - 1 downTo 0) {
                        for (col in 0 until planeWidth) {
                            outputBuffer[outputOffset] = tempBuffer[row][col * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                    for (i in 0 until fillWide) {
                        for (col in 0 until planeWidth) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                    }
                }

                // Columns go from right to left and each is read bottom to top, so output row 0
                // holds the last source column.
                270 -> {
                    for (col in planeWidth - 1 downTo 0) {
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                        for (row in planeHeight - 1 downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[row][col * pixelStride]
                            outputOffset += outputStride
                        }
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] = fillColor
                            outputOffset += outputStride
                        }
                    }
                }
            }
        }
    }

    /**
     * Same offsets, strides and rotation orders as imageToByteBuffer, but the padding repeats the
     * nearest edge of the picture instead of black. Padding before the picture copies the row
     * written first, and padding after it copies the row written last. Each padding byte is taken
     * from the same column as the picture byte beside it, so the edge extends straight outward.
     */
    private fun imageToByteBufferCopyBorder(
        image: Image,
        outputBuffer: kotlin.ByteArray,
        rotate: kotlin.Int,
        needInitializeOutputBuffer: kotlin.Boolean,
        outputHeight: kotlin.Int
    ) {
        assert(image.format == ImageFormat.YUV_420_888)

        val cropRect = image.cropRect

        val planes = image.planes
        // Rows missing between the crop height and the output height, split above and below
        val heightDiff = outputHeight - cropRect.height()
        for ((i, plane) in planes.withIndex()) {
            val outputStride: Int
            var outputOffset: Int

            when (i) {
                0 -> {
                    outputStride = 1
                    outputOffset = 0
                }

                1 -> {
                    outputStride = 2
                    // For NV21 format, Cb and Cr are interleaved in the buffer
                    outputOffset = pixelCount + 1
                }

                2 -> {
                    outputStride = 2
                    // For NV21 format, Cb and Cr are interleaved in the buffer
                    outputOffset = pixelCount
                }

                else -> {
                    // Image contains more than 3 planes, something strange is going on
                    continue
                }
            }

            val planeBuffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride

            // For multi-planar yuv images, assuming yuv420 with 2x2 chroma subsampling.
            val planeCropRect = if (i == 0) {
                cropRect
            } else {
                Rect(
                    cropRect.left / 2,
                    cropRect.top / 2,
                    cropRect.right / 2,
                    cropRect.bottom / 2
                )
            }
            val planeWidth = planeCropRect.width()
            val planeHeight = planeCropRect.height()
            val rowLength = if (pixelStride == 1 && outputStride == 1) {
                planeWidth
            } else {
                // Take into account that the stride may include data from pixels other than this
                // particular plane and row, and that could be between pixels and not after every
                // pixel:
                //
                // |---- Pixel stride ----|                    Row ends here --> |
                // | Pixel 1 | Other Data | Pixel 2 | Other Data | ... | Pixel N |
                //
                // We need to get (N-1) * (pixel stride bytes) per row + 1 byte for the last pixel
                (planeWidth - 1) * pixelStride + 1
            }

            val planeHeightDiff = heightDiff * planeHeight / cropRect.height()

            // tempBuffer must hold at least planeHeight rows of rowLength bytes; it was sized in
            // yuvToRgb from the luma plane.
            for (row in 0 until planeHeight) {
                planeBuffer.position(
                    (row + planeCropRect.top) * rowStride + planeCropRect.left * pixelStride
                )
                planeBuffer.get(tempBuffer[row], 0, rowLength)
            }

            // fill
            val fillWide = planeHeightDiff / 2

            // rotate
            when (rotate) {
                // Top padding repeats row 0 and bottom padding repeats the last row, each mirrored
                // the same way as the rows between them.
                0 -> {
                    // copy Y by all row
                    for (i in 0 until fillWide) {
                        for (j in planeWidth - 1 downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[0][j * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                    for (row in 0 until planeHeight) {
                        for (j in planeWidth - 1 downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[row][j * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                    for (i in 0 until fillWide) {
                        for (j in planeWidth - 1 downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[planeHeight - 1][j * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                }

                90 -> {
                    for (col in 0 until planeWidth) {
                        // The run goes from the bottom row to the top, so the padding before it
                        // repeats the bottom row and the padding after it repeats the top row.
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] =
                                tempBuffer[planeHeight - 1][col * pixelStride]
                            outputOffset += outputStride
                        }
                        for (row in planeHeight - 1 downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[row][col * pixelStride]
                            outputOffset += outputStride
                        }
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] = tempBuffer[0][col * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                }

                // The picture starts at the bottom row, so the leading padding copies that row and
                // the trailing padding copies the top row.
                180 -> {
                    for (i in 0 until fillWide) {
                        for (col in 0 until planeWidth) {
                            outputBuffer[outputOffset] =
                                tempBuffer[planeHeight - 1][col * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                    for (row in planeHeight - 1 downTo 0) {
                        for (col in 0 until planeWidth) {
                            outputBuffer[outputOffset] = tempBuffer[row][col * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                    for (i in 0 until fillWide) {
                        for (col in 0 until planeWidth) {
                            outputBuffer[outputOffset] = tempBuffer[0][col * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                }

                // As in the 90 case, each output row is padded with its source column's bottom
                // sample before the run and its top sample after it; only the column order is
                // reversed.
                270 -> {
                    for (col in planeWidth - 1 downTo 0) {
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] =
                                tempBuffer[planeHeight - 1][col * pixelStride]
                            outputOffset += outputStride
                        }
                        for (row in planeHeight - 1 downTo 0) {
                            outputBuffer[outputOffset] = tempBuffer[row][col * pixelStride]
                            outputOffset += outputStride
                        }
                        for (i in 0 until fillWide) {
                            outputBuffer[outputOffset] = tempBuffer[0][col * pixelStride]
                            outputOffset += outputStride
                        }
                    }
                }
            }
        }
    }
}
