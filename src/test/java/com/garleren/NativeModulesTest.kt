/*
 * Tests the app's native modules on the JVM, taking them from the ReactNativeHost that the app
 * itself builds. Each call goes through settle, which hands the module a proxy Promise and waits
 * for the first Promise method invoked. Tests then assert on that method's name and arguments. png
 * writes test images to temporary files. detectRed fixes most of the module's arguments, so tests
 * vary only the path, the hue bounds, minRedChannel and roiX.
 */
package com.garleren

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import com.facebook.react.ReactApplication
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls the modules that the app's ReactNativeHost registers, with a Promise, as the bridge does. */
@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * TurboReactPackage instances are filtered out. Each remaining package gets a fresh
   * ReactApplicationContext, and associateBy keeps the last module when two share a name.
   */
  private val modules =
      (app as ReactApplication).reactNativeHost.reactInstanceManager.packages
          .filter { it !is TurboReactPackage }
          .flatMap { it.createNativeModules(ReactApplicationContext(app)) }
          .associateBy { it.name }
  /**
   * If no module is registered under this name, the cast fails while the test class is being
   * constructed.
   */
  private val notifications = modules["NotificationModule"] as NotificationModule
  private val redPixels = modules["RedPixelModule"] as RedPixelModule

  /** Plays the bridge: the name of the Promise method that settled it and its arguments. */
  private fun settle(call: (Promise) -> Unit): Pair<String, List<Any?>> {
    val settled = CompletableFuture<Pair<String, List<Any?>>>()
    // complete keeps only the first settlement, so a second resolve or reject on the same Promise
    // cannot change the result.
    call(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      settled.complete(method.name to args.toList())
    } as Promise)
    // If nothing settles within 20 seconds, get throws TimeoutException and the test fails.
    return settled.get(20, TimeUnit.SECONDS)
  }

  /** A PNG of a gray ground with the given pixels red. */
  private fun png(width: Int, height: Int, red: List<Pair<Int, Int>>): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.rgb(128, 128, 128))
    red.forEach { (x, y) -> bitmap.setPixel(x, y, Color.rgb(220, 20, 30)) }
    // PNG is lossless, so the decoded pixels match the ones set here exactly.
    return File.createTempFile("image", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  private fun detectRed(
      path: String,
      hueLow: Double = 340.0,
      hueHigh: Double = 20.0,
      minRedChannel: Double = 120.0,
      roiX: Double = 0.0
  ) = settle { redPixels.detectRed(path, hueLow, hueHigh, 0.5, 0.3, 0.5, minRedChannel, 50.0, roiX, 0.0, 1.0, 1.0, it) }

  /**
   * This is a 40 by 2 block covering x 10..49 and y 20..21, which gives 80 red pixels.
   */
  private val stroke = (10 until 50).flatMap { x -> (20 until 22).map { y -> x to y } }

  @Test
  fun areNotificationsEnabledFollowsTheAppSwitch() {
    assertEquals("resolve" to listOf(true), settle { notifications.areNotificationsEnabled(it) })
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals("resolve" to listOf(false), settle { notifications.areNotificationsEnabled(it) })
  }

  @Test
  fun detectRedMeasuresTheStrokeInTheImage() {
    val file = png(100, 50, stroke)
    // roiTotal is the whole 100 by 50 image, 5000 pixels, and redPercent is 80 / 5000 * 100 = 1.6.
    val expected = mapOf(
        "redStrokeFound" to true,
        "redPixelCount" to 80.0,
        "largestStrokeComponent" to 80.0,
        "roiTotal" to 5000.0,
        "redPercent" to 80.0 / 5000 * 100)
    for (path in listOf(file.path, "file://${file.path}")) {
      val (method, args) = detectRed(path)
      assertEquals("resolve", method)
      assertEquals(expected, (args[0] as ReadableMap).toHashMap())
    }
  }

  @Test
  fun detectRedRules() {
    // 95 red pixels: a 40-pixel line and a 55-pixel diagonal, whose pixels are not 4-connected.
    val split = png(100, 64, (0 until 40).map { it to 60 } + (0 until 55).map { 40 + it to 2 + it })
    val result = detectRed(split.path).second[0] as ReadableMap
    assertEquals(95.0, result.getDouble("redPixelCount"), 0.0)
    assertEquals(40.0, result.getDouble("largestStrokeComponent"), 0.0)
    // The total of 95 is above the 80 that counted as a stroke earlier, so the false result shows
    // the decision does not rest on the total count alone.
    assertEquals(false, result.getBoolean("redStrokeFound"))
    // With channel dominance off, only the hue counts: 340..20 wraps through 0, 20..340 does not.
    val file = png(100, 50, stroke)
    assertEquals(80.0, (detectRed(file.path, minRedChannel = 256.0).second[0] as ReadableMap).getDouble("redPixelCount"), 0.0)
    // The red used here is (220, 20, 30), whose hue is about 357 degrees. That falls inside
    // 340..20 and outside 20..340.
    assertEquals(0.0, (detectRed(file.path, 20.0, 340.0, 256.0).second[0] as ReadableMap).getDouble("redPixelCount"), 0.0)
  }

  @Test
  fun detectRedRejects() {
    // Rejections pass the error code as the first argument.
    assertEquals("FILE_NOT_FOUND", detectRed("/no/such/image.png").second[0])
    val text = File.createTempFile("text", ".png").apply { writeText("no image") }
    assertEquals("DECODE_ERROR", detectRed(text.path).second[0])
    // With roiX at 1.0 and the other fixed region arguments, the call is rejected with BAD_ROI.
    assertEquals("BAD_ROI", detectRed(png(100, 50, stroke).path, roiX = 1.0).second[0])
  }
}
