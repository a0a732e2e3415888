// Stand-in for React Native's JavaScript engine (Hermes), which is made through JNI: a Robolectric
// shadow under which ReactInstanceManager.createReactContextInBackground starts nothing, since no
// JavaScript runs on the JVM.
package com.garleren.stubs

import com.facebook.react.ReactInstanceManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReactInstanceManager::class)
class ShadowReactInstanceManager {
  /**
   * Builds no React context, unlike the library.
   */
  @Implementation fun createReactContextInBackground() {}
}
