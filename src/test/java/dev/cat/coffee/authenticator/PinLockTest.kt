/*
 * Checks the PIN lock of MainActivity, SyncActivity and LaunchActivity. The switch on SyncActivity
 * sets lockEnabled and asks for a new PIN. After that, each screen asks for the PIN on resume with
 * request code 2. A right PIN stores lockTime five minutes ahead, so no screen asks again until
 * that time passes. A wrong PIN keeps the PIN screen up, and Back closes the screen behind it.
 * enter, pinScreen and reply perform the typing, the launching and the return of the PIN screen.
 */
package dev.cat.coffee.authenticator

import android.app.Activity
import android.view.ViewGroup
import android.widget.*
import com.amirarcane.lockscreen.activity.EnterPinActivity
import com.github.omadahealth.lollipin.lib.managers.LockManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = prefs(app)
    private val screens = listOf(MainActivity::class.java, SyncActivity::class.java)

    // types a PIN into a stand-in PIN screen and taps OK
    private fun <A : Activity> A.enter(pin: String) = apply {
        // The PIN screen's content is a box holding one EditText and at least one Button; the
        // first Button is OK.
        val box = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val views = (0 until box.childCount).map(box::getChildAt)
        views.filterIsInstance<EditText>().single().setText(pin)
        views.first { it is Button }.performClick()
    }

    // the PIN screen that the screen asked for with request code 2
    private fun pinScreen(screen: Activity): Activity {
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(2, request.requestCode)
        return Robolectric.buildActivity(EnterPinActivity::class.java, request.intent).setup().get()
    }

    // the PIN screen closes and hands its result to the screen behind it
    private fun reply(screen: Activity, pin: Activity) {
        assertTrue(pin.isFinishing)
        // Delivers the PIN screen's own intent and result code to the screen that asked.
        shadowOf(screen).receiveResult(pin.intent, shadowOf(pin).resultCode, null)
    }

    private fun lockTime() = prefs.getLong("lockTime", 0)

    @Test
    fun pinSwitchSetsPinThenScreensAskForIt() {
        val sync = Robolectric.buildActivity(SyncActivity::class.java).setup()
        val s = sync.get()
        s.findViewById<Switch>(R.id.sw_pin_lock)!!.performClick()
        assertTrue(prefs.getBoolean("lockEnabled", false))
        val set = shadowOf(s).nextStartedActivityForResult.intent
        assertTrue(set.filterEquals(EnterPinActivity.getIntent(app, true)) && set.getBooleanExtra("set_pin", false))
        assertTrue(Robolectric.buildActivity(EnterPinActivity::class.java, set).setup().get().enter("1234").isFinishing)

        // Pausing and resuming makes the screen check the lock again.
        sync.pause().resume()
        reply(s, pinScreen(s).enter("1234"))
        assertTrue(lockTime() > System.currentTimeMillis())
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivityForResult)

        val pinSwitch = Robolectric.buildActivity(SyncActivity::class.java).setup().get().findViewById<Switch>(R.id.sw_pin_lock)!!
        assertTrue(pinSwitch.isChecked)
        pinSwitch.performClick()
        assertFalse(prefs.getBoolean("lockEnabled", true))
        // With the lock off, no PIN screen is requested.
        assertNull(shadowOf(s).nextStartedActivityForResult)
    }

    private fun lockWithPin() {
        prefs.edit().putBoolean("lockEnabled", true).commit()
        Robolectric.buildActivity(EnterPinActivity::class.java, EnterPinActivity.getIntent(app, true)).setup().get().enter("1234")
    }

    @Test
    fun rightPinSparesThePinForFiveMinutesOnly() {
        lockWithPin()
        for (cls in screens) {
            // A lockTime of 0 is in the past, so the new screen asks for the PIN.
            prefs.edit().putLong("lockTime", 0).commit()
            val screen = Robolectric.buildActivity(cls).setup()
            val pin = pinScreen(screen.get()).enter("1234")
            val before = System.currentTimeMillis()
            reply(screen.get(), pin)
            // Five minutes is 300000 ms added to the time of the answer.
            assertTrue(lockTime() in before + 300000..System.currentTimeMillis() + 300000)
            screen.pause().resume()
            assertNull(shadowOf(screen.get()).nextStartedActivityForResult)
            // One millisecond in the past is enough to make resume ask again.
            prefs.edit().putLong("lockTime", System.currentTimeMillis() - 1).commit()
            screen.pause().resume()
            pinScreen(screen.get())
        }
    }

    @Test
    fun wrongPinKeepsPinScreenAndBackLeavesTheScreen() {
        lockWithPin()
        for (cls in screens) {
            val screen = Robolectric.buildActivity(cls).setup().get()
            val pin = pinScreen(screen).enter("9999")
            assertFalse(pin.isFinishing)
            assertTrue(texts(pin.window.decorView).contains("Wrong PIN"))
            pin.onBackPressed()
            reply(screen, pin)
            assertTrue(screen.isFinishing)
            // Backing out leaves lockTime unset, so the default 0 comes back.
            assertEquals(0L, lockTime())
        }
    }

    @Test
    fun launchActivityChecksPinAndHidesForgot() {
        // Set on purpose: LaunchActivity must still hide the Forgot? link.
        LockManager.getInstance().appLock.shouldShowForgot = true
        val first = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertFalse(texts(first.window.decorView).contains("Forgot?"))
        // No PIN exists yet in this test, so the first entry is accepted; the second launch then
        // accepts only that PIN.
        assertTrue(first.enter("1234").isFinishing)
        val second = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertFalse(second.enter("9999").isFinishing)
        assertTrue(second.enter("1234").isFinishing)
    }
}
