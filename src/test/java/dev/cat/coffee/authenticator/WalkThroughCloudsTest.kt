/*
 * Runs StartActivity's walkthrough under Robolectric: slide() clicks next until the wanted slide,
 * the slide 2 test connects Dropbox, Google Drive and local storage and then removes each through
 * its snackbar, and the slide 3 tests restore accounts from seeded cloud data. Each test routes
 * Dropbox through PhoneDropboxServer first, and tearDown clears the static sign-in state so
 * nothing carries into the next test.
 */
package dev.cat.coffee.authenticator

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dropbox.core.android.AuthActivity
import com.google.android.gms.auth.api.signin.internal.zbn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WalkThroughCloudsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Set before every test so the activity's Dropbox requests go to PhoneDropboxServer rather
        // than the network.
        DropboxManager.httpRequestor = PhoneDropboxServer()
    }

    @After
    fun tearDown() {
        zbn.zbc(app).zbd()
        // AuthActivity.result is static, so a Dropbox result left by one test would otherwise be
        // seen by the next.
        AuthActivity.result = null
    }

    /**
     * Slide n takes n - 1 clicks on next, so slide(3) clicks twice and slide(1) none; the main
     * looper is idled after each click so the posted page change runs before the next one.
     */
    private fun slide(number: Int): StartActivity {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        repeat(number - 1) {
            activity.findViewById<View>(R.id.btn_next)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    private fun checked(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.isActivated

    @Test
    fun slide2ChecksEachCloudOnceItComesBackAndResetForgetsIt() {
        val activity = slide(2)
        activity.findViewById<View>(R.id.ibAddDropbox)!!.performClick()
        val dropbox = shadowOf(activity).nextStartedActivityForResult
        // dropboxSignIn runs on the started intent before RESULT_OK is delivered, so the sign-in
        // is in place when the activity handles the result.
        dropboxSignIn(dropbox.intent)
        shadowOf(activity).receiveResult(dropbox.intent, Activity.RESULT_OK, null)
        activity.findViewById<View>(R.id.ibAddGDrive)!!.performClick()
        val google = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, google.requestCode)
        googleSignIn(app)
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK, null)
        activity.findViewById<View>(R.id.ibAddLocalStorage)!!.performClick()
        // Robolectric only records the permission request, so the test answers it itself with
        // request code 0 and two grants.
        activity.onRequestPermissionsResult(0, shadowOf(activity).lastRequestedPermission.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // Each triple pairs a cloud's button, its CheckView and the preference key that must exist
        // while that cloud is connected.
        val clouds = listOf(Triple(R.id.ibAddDropbox, R.id.ch_check_db, "dropboxAccessToken"),
            Triple(R.id.ibAddGDrive, R.id.ch_check_gd, "gDrive"), Triple(R.id.ibAddLocalStorage, R.id.ch_check_ls, "localStorage"))
        for ((button, check, key) in clouds) {
            assertTrue(checked(activity, check) && prefs(app).contains(key))
            activity.findViewById<View>(button)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Clicking a connected cloud again shows a snackbar whose action removes the cloud;
            // idling 5 seconds lets the posted work finish before the check and the key are
            // asserted gone.
            activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertFalse(checked(activity, check) || prefs(app).contains(key))
        }
        assertTrue(activity.clouds.none { it })
    }

    private fun restore(): StartActivity {
        // Seeds a Google sign-in and all three cloud preferences, then opens slide 3 and waits for
        // the progress check; restoring must also turn autoSync on.
        googleSignIn(app)
        prefs(app).edit().putString("dropboxAccessToken", "token").putBoolean("gDrive", true).putBoolean("localStorage", true).apply()
        val activity = slide(3)
        idleUntil { checked(activity, R.id.progress_check) }
        assertTrue(prefs(app).getBoolean("autoSync", false))
        return activity
    }

    @Test
    fun slide3StoresTheNewCloudAccountsOnce() {
        storeAccounts(app, "A")
        seedClouds(app, accountsJson("A", "B").toString(), accountsJson("B", "C").toString(), accountsJson("C", "D").toString())
        val activity = restore()
        // Local A plus cloud sets {A,B}, {B,C} and {C,D} stores each issuer once as A, B, C, D,
        // and the text counts the 3 new ones, B, C and D.
        assertEquals(listOf("A", "B", "C", "D"), storedIssuers(app))
        assertEquals("3 accounts synced", activity.findViewById<TextView>(R.id.tv_slide3_desc)!!.text.toString())
    }

    @Test
    fun slide3CountsMissingAndNonJsonCloudDataAsEmpty() {
        storeAccounts(app, "A")
        seedClouds(app, null, "not json", accountsJson("A").toString())
        val activity = restore()
        // null and "not json" add nothing and the third cloud holds only A, already stored, so
        // nothing is new and the plain success text is shown instead of a count.
        assertEquals(listOf("A"), storedIssuers(app))
        assertEquals(app.getString(R.string.sync_success), activity.findViewById<TextView>(R.id.tv_slide3_desc)!!.text.toString())
    }
}
