/*
 * Opens MainActivity, SyncActivity and HelpActivity in turn and checks the toolbar menu. Its
 * button shows one BottomSheetFragment, and each of the sheet's other entries starts its screen.
 * Cancelling removes the sheet, and the screen's own entry recreates the screen without starting
 * anything.
 */
package dev.cat.coffee.authenticator

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val screens = mapOf(R.id.nav_otp1 to MainActivity::class.java, R.id.nav_sync to SyncActivity::class.java,
        R.id.nav_help to HelpActivity::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun sheets(a: AppCompatActivity) = a.supportFragmentManager.fragments.filterIsInstance<BottomSheetFragment>()

    // taps the toolbar's menu button; returns a tap on an entry of the sheet it shows
    private fun openMenu(a: AppCompatActivity): (Int) -> Unit {
        val bar = a.findViewById<Toolbar>(R.id.toolbar)!!
        (0 until bar.childCount).map(bar::getChildAt).single { it is ImageButton }.performClick()
        idle()
        val sheet = sheets(a).single()
        assertTrue(sheet.dialog!!.isShowing)
        assertEquals("MainAppMenu", sheet.requireArguments().getString("action"))
        // The returned tap keeps using this sheet, so several entries can be tapped while it stays
        // open.
        return { id -> sheet.dialog!!.findViewById<View>(id)!!.performClick(); idle() }
    }

    @Test
    fun menuOpensEachScreenAndOwnEntryReloads() {
        for ((own, cls) in screens) {
            val controller = Robolectric.buildActivity(cls).setup()
            val a = controller.get()
            val tap = openMenu(a)
            for ((id, target) in screens - own) {
                tap(id)
                assertEquals(target.name, shadowOf(a).nextStartedActivity.component!!.className)
            }
            sheets(a).single().dialog!!.cancel()
            idle()
            assertTrue(sheets(a).isEmpty())
            // Tapping its own entry replaces the activity: the controller now holds a new one, the
            // old one is destroyed, and no sheet carries over.
            openMenu(a)(own)
            assertNotSame(a, controller.get())
            assertTrue(a.isDestroyed && sheets(controller.get()).isEmpty())
            assertNull(shadowOf(a).nextStartedActivity)
        }
    }
}
