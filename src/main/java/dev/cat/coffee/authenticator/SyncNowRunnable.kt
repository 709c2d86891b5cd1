/*
 * Runs a background sync: it reads the stored accounts and the account lists from each cloud
 * enabled in activity.clouds, then registers a callback on GDriveManager and starts its sync. The
 * callback merges the Dropbox, local-storage and Google Drive lists into dropboxSync, dropping
 * exact duplicates, and compares the result with the stored accounts. If cloud-only accounts
 * exist, a dialog lists them; otherwise the stored data is pushed to every enabled cloud.
 * Separately, the sync button plays its done animation and reverts 1500 ms later.
 */
package dev.cat.coffee.authenticator

import android.graphics.BitmapFactory
import android.os.Handler
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import org.json.JSONArray

class SyncNowRunnable(val activity: SyncActivity, private val animate: Boolean) : Runnable {
    override fun run() {
        Thread.sleep(250)
        val otpManager = OTPManager(activity, activity.db)
        try {
            activity.runOnUiThread(SyncStartRunnable(this))
        } catch (e: Exception) {
        }
        // Snapshot of the stored accounts taken before the callback runs; the callback compares
        // the cloud accounts against this snapshot.
        val jsonOtpList = JSONArray(otpManager.getJsonOtpList())
        var dropboxSync = JSONArray()
        var localStorageSync = JSONArray()
        // Assigned only inside the callback, so it must not be read outside it.
        lateinit var gDriveSync: JSONArray

        // Index 0 gates Dropbox, 1 local storage and 2 Google Drive; a disabled source stays an
        // empty array, so its merge loop runs zero times.
        if (activity.clouds[0]) {
            dropboxSync = otpManager.getJsonDropboxSync()
        }
        if (activity.clouds[1]) {
            localStorageSync = otpManager.getJsonLocalStorageSync()
        }

        val gDrive = GDriveManager(activity, "", activity.clouds[2])

        gDrive.registerCallBack(object : SyncNowCallBack(this, otpManager) {
            override fun callBackReturn() {
                try {
                    // Missing or malformed Drive data falls back to an empty array, so the merge
                    // still proceeds with the other sources.
                    gDriveSync = JSONArray(gDrive.appFileData)
                } catch (e: Exception) {
                    gDriveSync = JSONArray("[]")
                }
                // Merge local storage and Google Drive entries into the Dropbox list, skipping duplicates
                for (i in 0..localStorageSync.length().minus(1)) {
                    var newAccount = true
                    for (j in 0..dropboxSync.length().minus(1)) {
                        // Entries match only when their serialized JSON text is identical. For
                        // example, local [A, B] merged into Dropbox [A] gives [A, B].
                        if (localStorageSync.getJSONObject(i).toString() == dropboxSync.getJSONObject(j).toString()) {
                            newAccount = false
                            break
                        } else {
                            newAccount = true
                        }
                    }
                    if (newAccount) {
                        // The range is rebuilt on each outer pass, so appended entries are
                        // compared too, and duplicates inside one source collapse.
                        dropboxSync.put(localStorageSync.getJSONObject(i))
                    }
                }
                for (i in 0..gDriveSync.length().minus(1)) {
                    var newAccount = true
                    for (j in 0..dropboxSync.length().minus(1)) {
                        if (gDriveSync.getJSONObject(i).toString() == dropboxSync.getJSONObject(j).toString()) {
                            newAccount = false
                            break
                        } else {
                            newAccount = true
                        }
                    }
                    if (newAccount) {
                        dropboxSync.put(gDriveSync.getJSONObject(i))
                    }
                }
                // When the merged list is empty, the else branch sets firstSync and uploads the
                // stored data.
                if (dropboxSync.length() > 0) {
                    val listAccountAdd = mutableListOf<OTPObject>()
                    for (i in 0..dropboxSync.length().minus(1)) {
                        // getString throws if an entry lacks secret, issuer or email.
                        listAccountAdd.add(
                            OTPObject(
                                0,
                                dropboxSync.getJSONObject(i).getString("secret"),
                                dropboxSync.getJSONObject(i).getString("issuer"),
                                dropboxSync.getJSONObject(i).getString("email")
                            )
                        )
                    }
                    // Accounts found in the clouds that are not stored locally yet
                    val newAccounts = listAccountAdd.toMutableList()
                    val listAccounts = mutableListOf<OTPObject>()
                    for (i in 0 until jsonOtpList.length()) {
                        listAccounts.add(
                            OTPObject(
                                0,
                                jsonOtpList.getJSONObject(i).getString("secret"),
                                jsonOtpList.getJSONObject(i).getString("issuer"),
                                jsonOtpList.getJSONObject(i).getString("email")
                            )
                        )
                        // Removes one equal cloud entry per stored account, based on OTPObject
                        // equality. For example, cloud [A, B, C] and stored [A] leave newAccounts
                        // [B, C].
                        newAccounts.remove(listAccounts.last())
                    }
                    for (i in 0 until listAccountAdd.size) {
                        listAccounts.remove(listAccountAdd[i])
                    }
                    // Only accounts present in a cloud but not stored locally trigger the dialog.
                    // Otherwise nothing needs importing and the enabled clouds are updated.
                    if (newAccounts.size > 0) {
                        // the dialog is inflated on the UI thread: its buttons' animators cannot start on this one
                        activity.runOnUiThread {
                            val dialogView =
                                activity.layoutInflater.inflate(R.layout.alert_found_new_account, null, false)
                            val accountListView = dialogView.findViewById<LinearLayout>(R.id.account_list)
                            // The callback itself is passed along, so the dialog can continue the
                            // sync flow.
                            FoundAccountsRunnable(this, dialogView, newAccounts, accountListView).run()
                        }
                    } else {
                        // These uploads run on the callback's thread, whereas the no-accounts
                        // branch runs them on the UI thread.
                        if (activity.clouds[0]) {
                            otpManager.dropboxSync()
                        }
                        if (activity.clouds[1]) {
                            otpManager.localStorageSync()
                        }
                        if (activity.clouds[2]) {
                            otpManager.gDriveSync()
                        }
                    }
                } else {
                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            // Set only when every enabled source returned no accounts.
                            activity.sharedPreferences.edit().putBoolean("firstSync", true).apply()
                            println("upload data")
                            if (activity.clouds[0]) {
                                otpManager.dropboxSync()
                            }
                            if (activity.clouds[1]) {
                                otpManager.localStorageSync()
                            }
                            if (activity.clouds[2]) {
                                otpManager.gDriveSync()
                            }
                        }
                    })
                }
            }
        })

        // The callback is registered above, before the sync is started.
        gDrive.startSync()
        try {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    val btn = activity.findViewById<CircularProgressButton>(R.id.btn_sync_now)
                    // This animation does not depend on the merge result; it runs after startSync
                    // returns.
                    btn.doneLoadingAnimation(
                        ContextCompat.getColor(activity, R.color.colorPrimary),
                        BitmapFactory.decodeResource(activity.resources, R.drawable.ic_done_white_24dp)
                    )
                    // The Handler is created inside runOnUiThread, so the delayed revert also runs
                    // on the UI thread.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            val btnSyncNow = activity.findViewById<CircularProgressButton>(R.id.btn_sync_now)
                            btnSyncNow.revertAnimation()
                            // Without animation, the button is hidden once it reverts.
                            if (!animate) {
                                activity.findViewById<CircularProgressButton>(R.id.btn_sync_now).visibility = View.GONE
                            }
                        }
                    }, 1500)
                }
            })
        } catch (e: Exception) {
        }
    }
}
