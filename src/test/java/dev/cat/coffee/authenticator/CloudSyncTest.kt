/*
 * Drives SyncActivity through adding and removing clouds, Sync Now, Restore all and the auto-sync
 * switch, then checks the preferences, the dialogs and the Dropbox, local and Drive copies. Each
 * test first routes Dropbox traffic to PhoneDropboxServer and saves a Google sign-in, and both
 * sign-ins are undone after it. chooseClouds writes the cloud preferences before building the
 * screen, and foundAccounts presses Sync Now and waits out the background work. idleUntil polls
 * until the background writes land.
 */
package dev.cat.coffee.authenticator

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.dropbox.core.android.AuthActivity
import com.google.android.gms.auth.api.signin.internal.zbn
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        // Uploads from the main thread throw here, so a sync that uploads on the UI thread fails
        // the test.
        DropboxManager.httpRequestor = PhoneDropboxServer()
        googleSignIn(app)
    }

    @After
    fun tearDown() {
        zbn.zbc(app).zbd()
        // dropboxSignIn's answer is kept until reset; if it stayed set, the next test's
        // DBoxAuthActivity would get a token at once.
        AuthActivity.result = null
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun addCloudDialogAddsEachCloudAsARowAndItsRemoveIconForgetsIt() {
        val controller = Robolectric.buildActivity(SyncActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.llAddCloudEmpty)!!.performClick()
        latestDialog().findViewById<View>(R.id.alert_select_dropbox)!!.performClick()
        // The Dropbox choice starts sign-in for a result; dropboxSignIn completes it, and the
        // screen then receives RESULT_OK.
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        dropboxSignIn(request.intent)
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
        controller.get().findViewById<View>(R.id.llAddCloud)!!.performClick()
        latestDialog().findViewById<View>(R.id.alert_select_localstorage)!!.performClick()
        // Answers the storage request as granted under request code 3, so local storage is added
        // without a prompt.
        controller.get().onRequestPermissionsResult(3, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        controller.get().findViewById<View>(R.id.llAddCloud)!!.performClick()
        latestDialog().findViewById<View>(R.id.alert_select_gdrive)!!.performClick()
        // Adding Drive finishes off the main thread. The gDrive flag turning true marks the end,
        // and the idle after it runs the UI update posted back.
        idleUntil { prefs(app).getBoolean("gDrive", false) }
        shadowOf(Looper.getMainLooper()).idle()
        for ((row, remove) in listOf(R.id.alert_select_dropbox to R.id.iv_db_remove, R.id.alert_select_localstorage to R.id.iv_ls_remove,
                R.id.alert_select_gdrive to R.id.iv_gd_remove)) {
            assertTrue(visible(controller.get(), row))
            controller.get().findViewById<View>(remove)!!.performClick()
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(visible(controller.get(), row))
        }
        // Only these two keys survive the three removals, so none of dropboxAccessToken,
        // localStorage or gDrive is left behind.
        assertEquals(listOf("autoSync", "firstSync"), prefs(app).all.keys.sorted())
        assertTrue(visible(controller.get(), R.id.ll_empty_cloud))
    }

    /**
     * Dropbox counts as chosen when a dropboxAccessToken exists, so dropbox = false writes no key,
     * while both flags are always written. They are saved before the screen is built so that it
     * reads them on creation.
     */
    private fun chooseClouds(dropbox: Boolean, local: Boolean, drive: Boolean): SyncActivity {
        shadowOf(app).grantPermissions(*storage)
        prefs(app).edit().apply { if (dropbox) putString("dropboxAccessToken", "token") }
            .putBoolean("localStorage", local).putBoolean("gDrive", drive).apply()
        return Robolectric.buildActivity(SyncActivity::class.java).setup().get()
    }

    /**
     * The wait ends once the button is disabled and the found-accounts dialog shows; two more
     * seconds of looper time must re-enable the button.
     */
    private fun foundAccounts(activity: SyncActivity): List<View> {
        val button = activity.findViewById<Button>(R.id.btn_sync_now)!!
        button.performClick()
        idleUntil { !button.isEnabled && ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = latestDialog().findViewById<ViewGroup>(R.id.account_list)!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(button.isEnabled)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Drive and Dropbox are polled until both match; the local file is then read once.
     */
    private fun assertEveryCloudHolds(vararg expected: String) {
        idleUntil { issuers(JSONArray(driveFile(app).readText())) == expected.toList() && dropboxIssuers(app) == expected.toList() }
        assertEquals(expected.toList(), issuers(JSONArray(localFile(app).readText())))
    }

    /**
     * A is stored, and the clouds hold A,B / B,C / C,D. The rows are B, C and D: A is already
     * stored, and B and C each show once though two clouds hold each. Taking B and C and removing
     * D leaves A, B and C stored and in every cloud.
     */
    @Test
    fun syncNowOffersTheAccountsFoundInTheCloudsOnceEachThenWritesTheStoredList() {
        storeAccounts(app, "A")
        seedClouds(app, accountsJson("A", "B").toString(), accountsJson("B", "C").toString(), accountsJson("C", "D").toString())
        val stdout = System.out
        val printed = java.io.ByteArrayOutputStream().also { System.setOut(java.io.PrintStream(it, true)) }
        // System.out is restored in finally, even when the wait fails.
        val found = try { foundAccounts(chooseClouds(dropbox = true, local = true, drive = true)) } finally { System.setOut(stdout) }
        assertFalse("JBFHX9CSUMMI2IFV" in printed.toString()) // no secret reaches the log (Android's System.out)
        val dialog = latestDialog()
        assertEquals(listOf("B - B@example.com", "C - C@example.com", "D - D@example.com"), found.flatMap { texts(it) }.filter { "@" in it })
        fun click(index: Int, id: Int) = found[index].findViewById<View>(id)!!.performClick()
        click(0, R.id.ll_container)
        click(1, R.id.ib_remove_account)
        assertTrue(found[1].findViewById<View>(R.id.ll_removed)!!.visibility == View.VISIBLE)
        click(1, R.id.btn_remove_undo)
        assertTrue(found[1].findViewById<View>(R.id.ll_container)!!.visibility == View.VISIBLE)
        click(1, R.id.ll_container)
        // With B and C taken but D not yet handled, Done is disabled.
        assertFalse(dialog.findViewById<Button>(R.id.btn_done)!!.isEnabled)
        click(2, R.id.ib_remove_account)
        dialog.findViewById<Button>(R.id.btn_done)!!.performClick()
        assertEquals(listOf("A", "B", "C"), storedIssuers(app))
        assertEveryCloudHolds("A", "B", "C")
    }

    /**
     * Only local storage holds accounts. Restore all stores B and C with a toast, then writes them
     * to Dropbox in the background.
     */
    @Test
    fun restoreAllStoresEveryFoundAccount() {
        seedClouds(app, null, accountsJson("B", "C").toString(), null)
        foundAccounts(chooseClouds(dropbox = true, local = true, drive = false))
        latestDialog().findViewById<Button>(R.id.btn_restore_all_account)!!.performClick()
        assertEquals(app.getString(R.string.all_accounts_restored), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("B", "C"), storedIssuers(app))
        idleUntil { dropboxIssuers(app) == listOf("B", "C") }
    }

    /**
     * Dropbox has no file, Drive holds an empty array, and the unparsable local file belongs to a
     * cloud that is not chosen. With nothing to offer, no dialog shows and the stored list goes
     * straight to Dropbox and Drive.
     */
    @Test
    fun withNothingNewTheListIsWrittenAtOnceToTheChosenCloudsOnly() {
        storeAccounts(app, "A")
        seedClouds(app, null, "not json", "[]")
        val button = chooseClouds(dropbox = true, local = false, drive = true).findViewById<Button>(R.id.btn_sync_now)!!
        fun syncNowLeaves(vararg expected: String) {
            button.performClick()
            idleUntil { dropboxIssuers(app) == expected.toList() && issuers(JSONArray(driveFile(app).readText())) == expected.toList() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        syncNowLeaves("A") // the clouds hold nothing
        storeAccounts(app, "B")
        syncNowLeaves("A", "B") // the clouds hold only A: nothing new
        // Local storage was not chosen, so its file is never rewritten.
        assertEquals("not json", localFile(app).readText())
    }

    /**
     * Turning the switch on saves autoSync, hides Sync Now and syncs once. A screen opened with
     * autoSync already set shows the switch on and does not sync again, so the deleted local file
     * stays absent. Turning the switch off brings the button back and saves false.
     */
    @Test
    fun autoSyncSwitchIsSavedHidesSyncNowAndSyncsOnce() {
        storeAccounts(app, "A")
        var activity = chooseClouds(dropbox = false, local = true, drive = false)
        activity.findViewById<View>(R.id.sw_auto_sync)!!.performClick()
        assertTrue(prefs(app).getBoolean("autoSync", false))
        idleUntil { localFile(app).exists() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(visible(activity, R.id.btn_sync_now))
        localFile(app).delete()
        activity = Robolectric.buildActivity(SyncActivity::class.java).setup().get()
        assertTrue(activity.findViewById<android.widget.Switch>(R.id.sw_auto_sync)!!.isChecked)
        assertFalse(visible(activity, R.id.btn_sync_now))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(localFile(app).exists())
        activity.findViewById<View>(R.id.sw_auto_sync)!!.performClick()
        assertTrue(visible(activity, R.id.btn_sync_now))
        assertFalse(prefs(app).getBoolean("autoSync", true))
    }
}
