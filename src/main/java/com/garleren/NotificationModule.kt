/*
 * Gives JavaScript one promise-based check of whether the app may post notifications, resolving a
 * boolean or rejecting with an error code.
 */
package com.garleren

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NotificationModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "NotificationModule"

  @ReactMethod
  fun areNotificationsEnabled(promise: Promise) {
    try {
      val enabled = NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
      promise.resolve(enabled)
    } catch (e: Exception) {
      // Exceptions from the lookup reach the caller as a rejected promise rather than escaping the
      // bridge call.
      promise.reject("ERROR_CHECKING_NOTIFICATIONS", "Failed to check notification status", e)
    }
  }
}
