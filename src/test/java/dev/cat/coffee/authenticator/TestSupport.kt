package dev.cat.coffee.authenticator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.dropbox.core.android.AuthActivity
import com.dropbox.core.http.HttpRequestor
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.android.gms.drive.Drive
import dropbox.server.LocalDropboxServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// every shown text under a view, in layout order
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

// runs the main looper until the condition holds (background threads post to it)
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { // where each thread stands, and the latest dialog, when a wait fails
            Thread.getAllStackTraces().forEach { (t, st) -> System.err.println("THREAD " + t.name + " " + t.state); st.take(25).forEach { System.err.println("    at " + it) } }
            System.err.println("DIALOG " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog()?.isShowing)
            "timed out"
        }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

// the answer Dropbox's OAuth page gives (kept until AuthActivity.result is reset): DBoxAuthActivity then returns RESULT_OK
fun dropboxSignIn(requested: Intent) {
    val controller = Robolectric.buildActivity(DBoxAuthActivity::class.java, requested).setup()
    AuthActivity.result = Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
        .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token").putExtra(AuthActivity.EXTRA_UID, "42")
    controller.pause().resume()
    assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
}

// the account Google's sign-in page saves, with the Drive scopes granted
fun googleSignIn(context: Context) {
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER).build()
    zbn.zbc(context).zbe(options, GoogleSignInAccount.zaa("1234", null, "me@example.com", "Me", null, null, null,
        System.currentTimeMillis() / 1000 + 3600, "obf", setOf(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER)))
}

fun accountsJson(vararg issuers: String) =
    JSONArray(issuers.map { JSONObject().put("secret", "JBSWY3DPEHPK3PXP").put("issuer", it).put("email", "$it@example.com") })

fun storeAccounts(context: Context, vararg issuers: String) =
    OTPManager(context, DB(context).writableDatabase).restoreFromJson(accountsJson(*issuers))

fun storedIssuers(context: Context) = issuers(JSONArray(OTPManager(context, DB(context).writableDatabase).getJsonOtpList()))

fun issuers(json: JSONArray) = (0 until json.length()).map { json.getJSONObject(it).getString("issuer") }

fun localFile(context: Context) = File(context.getExternalFilesDir(null), "OTP Authenticator/data.txt")

// where the Drive stand-in keeps the app's Drive file
fun driveFile(context: Context) = File(context.filesDir, "gdrive/OTPAuthenticator.data")

// puts data.txt on Dropbox (through the app's DropboxManager), in local storage and on the Drive; null leaves it out
fun seedClouds(context: Context, dropbox: String?, local: String?, drive: String?) {
    if (dropbox != null) {
        val file = File.createTempFile("seed", null, context.cacheDir).apply { writeText(dropbox) }
        DropboxManager(context).apply { initDbxClient("token") }.writeToDropbox(file, "/data.txt")
        idleUntil { dropboxIssuers(context) == issuers(JSONArray(dropbox)) }
    }
    if (local != null) localFile(context).apply { parentFile!!.mkdirs() }.writeText(local)
    if (drive != null) driveFile(context).apply { parentFile!!.mkdirs() }.writeText(drive)
}

fun dropboxIssuers(context: Context) = issuers(OTPManager(context, DB(context).writableDatabase).getJsonDropboxSync())

// the Dropbox server stand-in reached as from a phone, where Android refuses network use on the main thread
class PhoneDropboxServer : HttpRequestor() {
    private val server = LocalDropboxServer()
    override fun doGet(url: String, headers: Iterable<Header>) = server.doGet(url, headers)
    override fun startPut(url: String, headers: Iterable<Header>) = startPost(url, headers)
    override fun startPost(url: String, headers: Iterable<Header>): Uploader {
        if (url.endsWith("/2/files/upload") && Looper.getMainLooper().isCurrentThread) throw NetworkOnMainThreadException()
        return server.startPost(url, headers)
    }
}
