/*
 * Drives MainActivity through its account list: adding, copying, selecting, deleting and editing
 * accounts, with checks on the screen, the accounts table and the synced copies. start seeds
 * accounts and preferences and opens MainActivity with the intent StartActivity fires, so each
 * test begins where a user lands after the walk-through. shows compares the visible rows with the
 * table, and synced polls local storage and Dropbox. ShadowAds replaces MobileAds.initialize, and
 * the tall-screen qualifier lets the list lay out all three rows so that item can reach each one.
 */
package dev.cat.coffee.authenticator

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Implements(MobileAds::class)
class ShadowAds {
    companion object {
        var listener: Any? = null
        /**
         * Records the listener instead of starting the ads SDK, so a test can check which listener
         * MainActivity passes.
         */
        @JvmStatic @Implementation fun initialize(c: Context, l: OnInitializationCompleteListener) { listener = l }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    /**
     * Each account is secret, issuer and email, the order used by start, shows and the add dialog.
     */
    private val A = listOf("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "Cat", "cat@x.dev")
    private val B = listOf("JBSWY3DPEHPK3PXP", "Dog", "dog@x.dev")
    private val C = listOf("KRSXG5CTMVRXEZLU", "Owl", "owl@x.dev")
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = prefs(app)
    private var ctl: ActivityController<MainActivity>? = null
    private lateinit var a: MainActivity

    @After fun stop() { ctl?.pause()?.stop()?.destroy() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // seeds the database, then opens MainActivity the way StartActivity does once the walk-through is done
    private fun start(vararg acc: List<String>, sync: Boolean = false) {
        // Accounts are restored in argument order, which is the _id order that shows expects.
        DB(app).writableDatabase.use { OTPManager(app, it).restoreFromOTPArray(ArrayList(acc.map { OTPObject(0, it[0], it[1], it[2]) })) }
        DropboxManager.httpRequestor = PhoneDropboxServer()
        // commit writes synchronously, so StartActivity reads hello as false and goes on to
        // MainActivity instead of the walk-through.
        prefs.edit().putBoolean("hello", false).putBoolean("autoSync", sync).putBoolean("localStorage", true)
            .putString("dropboxAccessToken", "token").commit()
        val s = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        ctl = Robolectric.buildActivity(MainActivity::class.java, shadowOf(s).nextStartedActivity).setup()
        a = ctl!!.get()
        idle()
    }

    private fun <T : View> v(id: Int) = a.findViewById<T>(id)!!
    private fun item(i: Int) = v<RecyclerView>(R.id.rv_accounts).getChildAt(i).findViewById<View>(R.id.container)!!
    private fun code(s: String, shown: Any?) {
        val now = System.currentTimeMillis()
        // A code may change between display and check, so the code for five seconds earlier is
        // also accepted. For example, a code shown at 29.999 s and checked at 30.001 s both fall
        // in the first 30 s step once 5 s is taken off.
        if (shown != OTP().getToken(s, now)) assertEquals(OTP().getToken(s, now - 5000), shown)
    }

    // list and database hold exactly these accounts, each shown with its current code
    private fun shows(vararg acc: List<String>) {
        idle()
        val t = texts(v(R.id.ll_content_main))
        // Each row shows issuer, email and code, so index % 3 < 2 keeps the issuers and emails,
        // and row i's code sits at 3i+2.
        assertEquals(acc.flatMap { listOf(it[1], it[2]) }, t.filterIndexed { i, _ -> i % 3 < 2 })
        acc.forEachIndexed { i, it -> code(it[0], t[3 * i + 2]) }
        assertEquals(acc.toList(), DB(app).readableDatabase.use { it.rawQuery("select secret, issuer, email from accounts order by _id", null)
            .use { c -> generateSequence { if (c.moveToNext()) List(3) { c.getString(it) } else null }.toList() } })
        assertEquals(acc.isEmpty(), v<View>(R.id.ll_empty_accounts).visibility == View.VISIBLE)
        assertEquals(acc.isEmpty(), v<View>(R.id.ll_content_main).visibility == View.GONE)
    }

    // local storage and Dropbox hold these issuers once the sync thread ran
    private fun synced(vararg expected: String) = idleUntil {
        // runCatching turns a missing or half-written file into null so that the poll goes on.
        runCatching { issuers(JSONArray(localFile(app).readText())) }.getOrNull() == expected.toList() && dropboxIssuers(app) == expected.toList()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.et(id: Int) = findViewById<EditText>(id)!!
    private fun AlertDialog.ok(vararg f: String) {
        // zip stops at the shorter list, so passing fewer values leaves the later fields as they
        // are.
        listOf(R.id.et_new_acc_secret, R.id.et_new_acc_issuer, R.id.et_new_acc_email).zip(f) { id, s -> et(id).setText(s) }
        getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun cab(id: Int) { v<Toolbar>(R.id.toolbar_cab).menu.performIdentifierAction(id, 0); idle() }
    private fun cabShown(edit: Boolean?) {
        val cab = v<Toolbar>(R.id.toolbar_cab)
        // null means the action bar is hidden; otherwise edit says whether its edit item shows.
        assertEquals(edit != null, cab.visibility == View.VISIBLE)
        if (edit != null) assertEquals(edit, cab.menu.findItem(R.id.cab_edit).isVisible)
    }

    @Test @Config(shadows = [ShadowAds::class])
    fun showsAccountsWithCodesThatTickEverySecond() {
        start(A, B)
        assertSame(AdsInitializationListener, ShadowAds.listener)
        shows(A, B)
        // Overwritten so that the next tick must redraw the code for shows to pass again.
        v<TextView>(R.id.tv_code).text = "x"
        val sec = a.nowSec
        val end = System.currentTimeMillis() + 3000
        while (a.nowSec == sec && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertNotEquals(sec, a.nowSec)
        // For example, nowSec 7 gives progress 800.
        assertEquals(100 * a.nowSec + 100, v<ProgressBar>(R.id.pb_time_accs).progress)
        shows(A, B)
    }

    @Test
    fun addDialogStoresAccountAndBlankSecretNothing() {
        start(sync = true)
        shows()
        v<View>(R.id.ll_empty_accounts).performClick(); idle()
        dialog().ok(A[0], A[1], A[2])
        shows(A)
        synced("Cat")
        v<View>(R.id.llAddAccount).performClick(); idle()
        // A blank secret adds nothing. A secret with a leading space is stored without the space,
        // since shows compares the table to B's secret.
        dialog().ok(" ", B[1], B[2])
        shows(A)
        v<View>(R.id.llAddAccount).performClick(); idle()
        dialog().ok(" " + B[0], B[1], B[2])
        shows(A, B)
        synced("Cat", "Dog")
    }

    @Test
    fun doubleTapWithinASecondCopiesCode() {
        start(A)
        val clip = a.getSystemService(ClipboardManager::class.java)!!
        item(0).performClick(); idle()
        // More than a second apart, so the second tap counts as a first tap and copies nothing;
        // the third, right after it, copies the current code.
        Thread.sleep(1100)
        item(0).performClick(); idle()
        assertFalse(clip.hasPrimaryClip())
        assertNull(ShadowToast.getTextOfLatestToast())
        item(0).performClick(); idle()
        val c = clip.primaryClip!!.getItemAt(0).text.toString()
        code(A[0], c)
        assertEquals("Copied $c", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressSelectsTapsToggleAndDeleteRemovesSelected() {
        start(A, B, C, sync = true)
        cabShown(null)
        item(0).performLongClick(); idle()
        cabShown(true)
        item(1).performClick(); idle()
        item(2).performClick(); idle()
        // Tapping item 2 twice leaves A and B selected; with two selected, the edit item hides.
        item(2).performClick(); idle()
        cabShown(false)
        // Selected rows are 0xfffafafa and the others white.
        assertEquals(0xfffafafa.toInt(), (item(1).background as ColorDrawable).color)
        assertEquals(Color.WHITE, (item(2).background as ColorDrawable).color)
        cab(R.id.cab_delete)
        // Nothing is deleted until the confirmation is accepted.
        shows(A, B, C)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        shows(C)
        cabShown(null)
        synced("Owl")
        item(0).performLongClick(); idle()
        cab(R.id.cab_delete)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        shows()
        synced()
    }

    @Test
    fun tappingTheOnlySelectedAccountEndsSelection() {
        start(A, B)
        item(1).performLongClick(); idle()
        // Tapping the only selected row clears the selection and hides the bar; the next tap does
        // not start a new selection.
        item(1).performClick(); idle()
        cabShown(null)
        item(1).performClick(); idle()
        cabShown(null)
        assertEquals(Color.WHITE, (item(1).background as ColorDrawable).color)
    }

    @Test
    fun editShowsDataWithSecretHiddenAndSaves() {
        start(A, B, sync = true)
        item(1).performLongClick(); idle()
        cab(R.id.cab_edit)
        val d = dialog()
        assertEquals(View.GONE, d.et(R.id.et_new_acc_secret).visibility)
        assertEquals(listOf("Dog", "dog@x.dev"), listOf(R.id.et_new_acc_issuer, R.id.et_new_acc_email).map { d.et(it).text.toString() })
        // The hidden secret field gets an empty text, yet the stored secret stays B's.
        d.ok("", "Pig", "pig@x.dev")
        shows(A, listOf(B[0], "Pig", "pig@x.dev"))
        cabShown(null)
        synced("Cat", "Pig")
    }
}
