// Stand-in for SoLoader, React Native's loader of native (.so) libraries, which cannot load on the
// JVM: a Robolectric shadow whose init and loadLibrary load nothing.
package com.garleren.stubs

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, nativeExopackage: Boolean) {}

    /**
     * Reports success, though nothing is loaded.
     */
    @JvmStatic @Implementation fun loadLibrary(shortName: String): Boolean = true
  }
}
