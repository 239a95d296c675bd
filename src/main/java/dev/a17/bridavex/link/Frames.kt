/*
 * Turns decoded YUV images and JPEG bytes into small luminance grids, and YUV images into JPEG
 * bytes. grey(Image) averages samples of the Y plane directly. jpeg(Image) repacks the three
 * planes as NV21 with nearest-neighbour downscaling and then compresses the result.
 * grey(ByteArray) decodes a JPEG into the same w-by-h grid, so both sources can be compared. Plane
 * reads always go through rowStride and pixelStride.
 */
package dev.a17.bridavex.link

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import java.io.ByteArrayOutputStream
import kotlin.math.max

object Frames {
    /** Pixeles de luminancia (Y) submuestreados como grilla [h*w]. */
    fun grey(img: Image, w: Int = 64, h: Int = 36): IntArray {
        val p = img.planes[0]
        val b = p.buffer
        // Each cell covers sx by sy source pixels, sampled every step pixels. Example: a 1920x1080
        // image on a 64x36 grid gives sx = sy = 30 and step 7, so each cell averages 5x5 = 25
        // samples.
        val sx = img.width / w; val sy = img.height / h; val step = max(1, minOf(sx, sy) / 4)
        return IntArray(w * h) { i ->
            val x0 = (i % w) * sx; val y0 = (i / w) * sy
            var sum = 0; var n = 0
            var y = y0; while (y < y0 + sy) { var x = x0; while (x < x0 + sx) {
                sum += b.get(y * p.rowStride + x * p.pixelStride).toInt() and 0xFF; n++; x += step
            }; y += step }
            // n is zero when the image is narrower or shorter than the grid, because sx or sy is
            // then 0.
            if (n == 0) 0 else sum / n
        }
    }

    /** YUV_420_888 -> JPEG, escalando (nearest) hasta maxW. */
    fun jpeg(img: Image, maxW: Int = 1280, quality: Int = 80): ByteArray? = runCatching {
        // Integer ceiling division picks the smallest whole scale that brings the width to maxW or
        // less. Example: 1920 with maxW 1280 gives scale 2, so the output is 960 wide.
        val scale = (img.width + maxW - 1) / maxW
        // Both sizes are rounded down to even numbers because NV21 stores one chroma pair per 2x2
        // block.
        val ow = (img.width / scale) and 1.inv(); val oh = (img.height / scale) and 1.inv()
        // NV21 layout: ow*oh luma bytes, then ow*oh/2 bytes of interleaved V and U.
        val out = ByteArray(ow * oh * 3 / 2)
        val yp = img.planes[0]; val up = img.planes[1]; val vp = img.planes[2]
        val yb = yp.buffer; val ub = up.buffer; val vb = vp.buffer
        var o = 0
        for (r in 0 until oh) { val base = r * scale * yp.rowStride; for (c in 0 until ow) { out[o++] = yb.get(base + c * scale * yp.pixelStride) } }
        // The chroma planes are half resolution, so stepping them by scale keeps chroma row r
        // lined up with luma row 2r.
        for (r in 0 until oh / 2) for (c in 0 until ow / 2) {
            out[o++] = vb.get(r * scale * vp.rowStride + c * scale * vp.pixelStride)   // NV21: V primero
            out[o++] = ub.get(r * scale * up.rowStride + c * scale * up.pixelStride)
        }
        // Any failure while reading planes or compressing gives null through runCatching.
        ByteArrayOutputStream().also { YuvImage(out, ImageFormat.NV21, ow, oh, null).compressToJpeg(Rect(0, 0, ow, oh), quality, it) }.toByteArray()
    }.getOrNull()

    /** JPEG -> grilla de luminancia [w*h]. Submuestreo (inSampleSize) para no decodificar a resolución completa. */
    fun grey(jpeg: ByteArray, w: Int = 64, h: Int = 36): IntArray? {
        // This first pass decodes only the bounds, so input that can't be decoded is turned away
        // before any pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        if (bounds.outWidth <= 0) return null
        // The sample size keeps the decoded width near four times the grid width. Example: 1920
        // wide with w = 64 gives 1920/256 = 7.
        val opts = BitmapFactory.Options().apply { inSampleSize = max(1, bounds.outWidth / (w * 4)) }
        val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: return null
        val small = Bitmap.createScaledBitmap(src, w, h, true)
        val px = IntArray(w * h); small.getPixels(px, 0, w, 0, 0, w, h)
        // createScaledBitmap may return src itself, and the identity check keeps the same bitmap
        // from being recycled twice.
        if (small !== src) small.recycle(); src.recycle()
        // Computes luma from RGB with integer weights 77, 150 and 29, which sum to 256, then
        // shifts right by 8. Example: white 255 gives 255*256 >> 8 = 255.
        return IntArray(w * h) { (((px[it] shr 16) and 0xFF) * 77 + ((px[it] shr 8) and 0xFF) * 150 + (px[it] and 0xFF) * 29) shr 8 }
    }
}
