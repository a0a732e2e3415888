/*
 * Starts MainActivity under Robolectric through the lifecycle that setup() drives. It then checks
 * that the first child of the content view is a ReactRootView for the JavaScript component
 * "garleren".
 */
package com.garleren

import android.view.ViewGroup
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Also the README's start command: it starts MainActivity as Android does and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsTheReactRootViewForGarleren() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The !! and the cast throw rather than assert if the content view is absent or its first
    // child is another view type.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    println("Started ${activity.javaClass.name} in ${activity.application.javaClass.name}: " +
        "${root.javaClass.simpleName} for the JavaScript component \"${root.jsModuleName}\"")
    assertEquals("garleren", root.jsModuleName)
  }
}
