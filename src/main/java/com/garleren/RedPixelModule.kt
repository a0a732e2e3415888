/*
 * Decides, for a JavaScript caller, whether an image holds a red stroke inside a chosen rectangle.
 * detectRed works on its own thread: it decodes the file downsampled, crops the rectangle, and
 * applies per-channel gains that pull the crop's mean color toward gray. It then marks each pixel
 * that passes either an HSV test or a red-dominance test. largestConnectedRegion sizes the biggest
 * 4-connected group of marked pixels, and the promise resolves with counts, the red percentage and
 * whether that group reaches the stroke threshold.
 */
package com.garleren

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.util.ArrayDeque

class RedPixelModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val MAX_DIMENSION = 1200

    /**
     * Gain that maps a channel mean onto the gray mean, clamped to 0.6..1.6; means at or below 1
     * get gain 1 to avoid dividing by near zero. Example: means R 150, G 100, B 50 give gray 100,
     * so gains are about 0.67, 1.0 and 1.6 (B's 2.0 is clamped).
     */
    private fun scaleFor(gray: Double, channel: Double): Double =
        if (channel > 1.0) (gray / channel).coerceIn(0.6, 1.6) else 1.0
  }

  override fun getName(): String = "RedPixelModule"

  @ReactMethod
  fun detectRed(
      imagePath: String,
      hueLow: Double,
      hueHigh: Double,
      minSaturation: Double,
      minValue: Double,
      rgbDominanceMargin: Double,
      minRedChannel: Double,
      minStrokePixels: Double,
      roiXPercent: Double,
      roiYPercent: Double,
      roiWidthPercent: Double,
      roiHeightPercent: Double,
      promise: Promise
  ) {
    // The promise is settled from this background thread, not the bridge call's thread.
    Thread {
      var bitmap: Bitmap? = null
      try {
        val cleanPath = imagePath.removePrefix("file://")
        val f = File(cleanPath)
        if (!f.exists()) {
          promise.reject("FILE_NOT_FOUND", "Image file not found: $imagePath")
          return@Thread
        }

        bitmap = decodeSampledBitmap(f.absolutePath, MAX_DIMENSION)
        val bmp = bitmap ?: run {
          promise.reject("DECODE_ERROR", "Failed to decode image at $imagePath")
          return@Thread
        }
        val w = bmp.width
        val h = bmp.height
        // ROI values are fractions of the decoded size, and the size is truncated to fit. Example:
        // width 1000, x 0.9, width fraction 0.5 gives rx 900 and rw 500 capped to 100; x 1.0
        // leaves rw 0 and hits BAD_ROI.
        val rx = (roiXPercent.coerceIn(0.0, 1.0) * w).toInt()
        val ry = (roiYPercent.coerceIn(0.0, 1.0) * h).toInt()
        val rw = (roiWidthPercent.coerceIn(0.01, 1.0) * w).toInt().coerceAtMost(w - rx)
        val rh = (roiHeightPercent.coerceIn(0.01, 1.0) * h).toInt().coerceAtMost(h - ry)
        if (rw <= 0 || rh <= 0) {
          promise.reject("BAD_ROI", "Computed ROI has zero area")
          return@Thread
        }

        val pixels = IntArray(rw * rh)
        // Stride rw packs the crop row-major (index = y * rw + x), the layout
        // largestConnectedRegion decodes.
        bmp.getPixels(pixels, 0, rw, rx, ry, rw, rh)
        val total = pixels.size

        val hsv = FloatArray(3)
        var redCount = 0
        val mask = BooleanArray(total)

        // Perceptual white-balance correction: measure the region's mean color and
        // normalize it toward neutral gray before the red classifier.
        var sumR = 0L
        var sumG = 0L
        var sumB = 0L
        for (pixelColor in pixels) {
          sumR += Color.red(pixelColor)
          sumG += Color.green(pixelColor)
          sumB += Color.blue(pixelColor)
        }
        val meanR = sumR.toDouble() / total.coerceAtLeast(1)
        val meanG = sumG.toDouble() / total.coerceAtLeast(1)
        val meanB = sumB.toDouble() / total.coerceAtLeast(1)
        val gray = (meanR + meanG + meanB) / 3.0
        val gainR = scaleFor(gray, meanR)
        val gainG = scaleFor(gray, meanG)
        val gainB = scaleFor(gray, meanB)

        for (i in pixels.indices) {
          val c = pixels[i]
          val r = (Color.red(c) * gainR).coerceIn(0.0, 255.0)
          val g = (Color.green(c) * gainG).coerceIn(0.0, 255.0)
          val b = (Color.blue(c) * gainB).coerceIn(0.0, 255.0)
          Color.RGBToHSV(r.toInt(), g.toInt(), b.toInt(), hsv)
          // Hue is in degrees 0..360 as Color.RGBToHSV reports it, while saturation and value are
          // 0..1.
          val hueOk = isRedHue(hsv[0], hueLow, hueHigh)
          val satOk = hsv[1] >= minSaturation && hsv[2] >= minValue
          // Example with margin 0.2: r 200, g 150, b 100 needs r of at least 180 and 120 and
          // minRedChannel. Either this test or the hue test marks the pixel.
          val rDominance = r >= minRedChannel && r >= (g * (1.0 + rgbDominanceMargin)) && r >= (b * (1.0 + rgbDominanceMargin))
          if ((hueOk && satOk) || rDominance) {
            mask[i] = true
            redCount++
          }
        }

        // Flood fill is skipped when nothing is marked.
        val largestRegion = if (redCount == 0) 0 else largestConnectedRegion(mask, rw, rh)

        val percent = if (total > 0) redCount.toDouble() / total * 100.0 else 0.0
        // Only the largest connected group decides the result; scattered red pixels do not.
        val found = largestRegion.toDouble() >= minStrokePixels

        val out = Arguments.createMap()
        out.putBoolean("redStrokeFound", found)
        out.putDouble("redPixelCount", redCount.toDouble())
        out.putDouble("largestStrokeComponent", largestRegion.toDouble())
        out.putDouble("roiTotal", total.toDouble())
        out.putDouble("redPercent", percent)
        promise.resolve(out)
      } catch (e: Exception) {
        // e.message may be null.
        promise.reject("ERROR", e.message, e)
      } finally {
        // Runs after every path, including the early rejections.
        bitmap?.recycle()
      }
    }.start()
  }

  /**
   * Breadth-first flood fill over 4-neighbours, which returns the largest group's pixel count, or
   * 0 if none.
   */
  private fun largestConnectedRegion(mask: BooleanArray, width: Int, height: Int): Int {
    val visited = BooleanArray(mask.size)
    var best = 0
    val queue = ArrayDeque<Int>()
    for (start in mask.indices) {
      if (!mask[start] || visited[start]) continue
      queue.clear()
      queue.add(start)
      visited[start] = true
      var area = 0
      while (queue.isNotEmpty()) {
        val idx = queue.poll()
        area++
        val x = idx % width
        val y = idx / width
        // Edge checks stop neighbours wrapping onto the adjacent row.
        if (x > 0) tryAdd(idx - 1, mask, visited, queue)
        if (x < width - 1) tryAdd(idx + 1, mask, visited, queue)
        if (y > 0) tryAdd(idx - width, mask, visited, queue)
        if (y < height - 1) tryAdd(idx + width, mask, visited, queue)
      }
      if (area > best) best = area
    }
    return best
  }

  private fun tryAdd(idx: Int, mask: BooleanArray, visited: BooleanArray, queue: ArrayDeque<Int>) {
    // Marking on enqueue keeps each pixel in the queue at most once.
    if (mask[idx] && !visited[idx]) {
      visited[idx] = true
      queue.add(idx)
    }
  }

  private fun decodeSampledBitmap(path: String, maxDimension: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // The bounds pass reads only the header; unreadable sizes yield null.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    var width = bounds.outWidth
    var height = bounds.outHeight
    // Halves while half a side still reaches maxDimension. Example with 1200: 4000x3000 gives
    // sampleSize 2 and 2000x1500, since 1000 and 750 fall below it.
    while (width / 2 >= maxDimension || height / 2 >= maxDimension) {
      sampleSize *= 2
      width /= 2
      height /= 2
    }
    val options = BitmapFactory.Options().apply {
      inSampleSize = sampleSize
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return BitmapFactory.decodeFile(path, options)
  }

  private fun isRedHue(h: Float, min: Double, max: Double): Boolean {
    // A low above the high wraps through 0. Example: 340..20 accepts 340..360 and 0..20.
    return if (min <= max) h in min..max else h >= min || h <= max
  }
}
