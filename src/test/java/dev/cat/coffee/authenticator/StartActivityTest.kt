/*
 * Checks the walk-through in StartActivity: the first slide with Next and Skip, walking the slides
 * with Next, and skipping. Either way the screen starts MainActivity, finishes and saves hello as
 * false, after which a new launch goes straight to MainActivity.
 */
package dev.cat.coffee.authenticator

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @Test
    fun launchShowsFirstSlideWithNextAndSkip() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.slide1_title)))
        assertEquals("Next", activity.findViewById<Button>(R.id.btn_next)!!.text.toString())
        assertEquals("Skip", activity.findViewById<Button>(R.id.btn_skip)!!.text.toString())
    }

    private val prefs = prefs(RuntimeEnvironment.getApplication())

    private fun opensAccounts(a: Activity) {
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertFalse(prefs.getBoolean("hello", true))
    }

    @Test
    fun nextWalksThreeSlidesToAccountsAndNextLaunchGoesStraightThere() {
        val a = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val next = a.findViewById<Button>(R.id.btn_next)!!
        next.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(a.window.decorView).contains(a.getString(R.string.slide2_title)))
        assertFalse(a.isFinishing)
        next.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // On the last slide, Next reads Start and Skip is hidden but keeps its space.
        assertEquals("Start", next.text.toString())
        assertEquals(View.INVISIBLE, a.findViewById<Button>(R.id.btn_skip)!!.visibility)
        opensAccounts(a) // no cloud chosen: slide 3 goes on by itself

        // A launch after the walk-through goes straight to MainActivity even with the lock on.
        prefs.edit().putBoolean("lockEnabled", true).putLong("lockTime", 9).commit()
        opensAccounts(Robolectric.buildActivity(StartActivity::class.java).setup().get())
        // The default of 9 makes the check fail if the key were removed instead of set to 0.
        assertEquals(0L, prefs.getLong("lockTime", 9))
    }

    @Test
    fun skipOpensAccounts() {
        val a = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btn_skip)!!.performClick()
        opensAccounts(a)
    }
}
