package com.garleren

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the app's native modules with React Native's bridge; it has no view managers. */
class GarlerenPackage : ReactPackage {
  /**
   * NativeModulesTest looks these two up by name, so renaming a module breaks its lookups there.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(NotificationModule(reactContext), RedPixelModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
