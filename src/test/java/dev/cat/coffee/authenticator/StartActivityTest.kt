package dev.cat.coffee.authenticator

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @Test
    fun launchShowsFirstSlideWithNextAndSkip() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.slide1_title)))
        assertEquals("Next", activity.findViewById<Button>(R.id.btn_next)!!.text.toString())
        assertEquals("Skip", activity.findViewById<Button>(R.id.btn_skip)!!.text.toString())
    }
}
