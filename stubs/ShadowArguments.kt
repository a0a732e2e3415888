// Stand-in for React Native's Arguments.createMap, whose WritableNativeMap is built through JNI: a
// Robolectric shadow that returns the library's own pure-Java JavaOnlyMap instead.
package com.garleren.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
