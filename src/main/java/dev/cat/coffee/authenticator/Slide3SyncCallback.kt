/*
 * Merges the account arrays from Dropbox, local storage and the Drive file data, then passes to
 * the OTPManager only those not already in jsonOtpList. Duplicates are found by comparing whole
 * JSON objects as strings, so entries that differ in any field or serialization are all kept.
 * Every branch sets the "autoSync" preference and then, on the UI thread, updates the slide-3
 * description and calls checkMarkProgress.
 */
package dev.cat.coffee.authenticator

import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray

class Slide3SyncCallback(private val runnable: Slide3SyncRunnable, private val gDriveManager: GDriveManager, private val jsonDropboxSync:JSONArray, private val jsonLocalStorageSync:JSONArray, private val jsonOtpList:JSONArray, private val otpManager:OTPManager):GDriveManager.GDriveCallback{
    override fun callBackReturn() {
        var jsonGDriveSync:JSONArray
        try{
            // Any exception while parsing appFileData gives an empty array, so the merge still
            // runs with the other two sources.
            jsonGDriveSync = JSONArray(gDriveManager.appFileData)
        }catch (e:Exception){
            jsonGDriveSync = JSONArray("[]")
        }
        // Merge all cloud sources into the Dropbox list, skipping duplicates
        val tempJson = jsonDropboxSync

        // tempJson is the same object as jsonDropboxSync, so these appends change that array too,
        // and local entries added here also take part in the Drive duplicate check below.
        for (i in 0..jsonLocalStorageSync.length() - 1) {
            var isAlreadyIn = false
            for (j in 0..tempJson.length() - 1) {
                if (jsonLocalStorageSync.getJSONObject(i).toString() == tempJson.getJSONObject(j).toString()) {
                    isAlreadyIn = true
                    break
                }
            }
            if (!isAlreadyIn) {
                tempJson.put(jsonLocalStorageSync.getJSONObject(i))
            }
        }
        for (i in 0..jsonGDriveSync.length() - 1) {
            var isAlreadyIn = false
            for (j in 0..tempJson.length() - 1) {
                if (jsonGDriveSync.getJSONObject(i).toString() == tempJson.getJSONObject(j).toString()) {
                    isAlreadyIn = true
                    break
                }
            }
            if (!isAlreadyIn) {
                tempJson.put(jsonGDriveSync.getJSONObject(i))
            }
        }
        // An empty merged list skips the account comparison and goes straight to the success
        // message.
        if (tempJson.length() > 0) {
            val addAccount = ArrayList<OTPObject>()
            for (i in 0..tempJson.length() - 1) {
                // Each merged entry must carry secret, issuer and email, because getString throws
                // otherwise and ends the callback.
                val secret = tempJson.getJSONObject(i).getString("secret")
                val issuer = tempJson.getJSONObject(i).getString("issuer")
                val email = tempJson.getJSONObject(i).getString("email")
                // Every entry gets id 0, so the removals below match through OTPObject.equals on
                // these values.
                addAccount.add(OTPObject(0, secret, issuer, email))
            }
            // Cloud accounts that are not yet stored locally
            val accsCloudUniq = addAccount.toMutableList()
            val currentAccounts = ArrayList<OTPObject>()
            for (i in 0..jsonOtpList.length() - 1) {
                val secret = jsonOtpList.getJSONObject(i).getString("secret")
                val issuer = jsonOtpList.getJSONObject(i).getString("issuer")
                val email = jsonOtpList.getJSONObject(i).getString("email")
                currentAccounts.add(OTPObject(0, secret, issuer, email))
                // Each stored account removes one matching cloud copy, e.g. cloud [A,B,C] and
                // stored [B] leave accsCloudUniq as [A,C].
                accsCloudUniq.remove(currentAccounts.last())
            }
            for (acc in addAccount) {
                currentAccounts.remove(acc)
            }
            if (accsCloudUniq.size > 0) {
                // Only the new accounts are restored, and the count shown in the description is
                // their number, 2 in the example above.
                otpManager.restoreFromOTPArray(ArrayList(accsCloudUniq))
                (runnable.fragment.activity as StartActivity).sharedPreferences.edit().putBoolean("autoSync", true).apply()
                (runnable.fragment.activity as StartActivity).runOnUiThread {
                    runnable.fragment.checkMarkProgress()
                    // view!! throws if the fragment's view is gone by the time this block runs on
                    // the UI thread.
                    runnable.fragment.view!!.findViewById<TextView>(R.id.tv_slide3_desc).setText(String.format(runnable.fragment.getString(R.string.synced_accounts), accsCloudUniq.size))
                }
            } else {
                (runnable.fragment.activity as StartActivity).sharedPreferences.edit().putBoolean("autoSync", true).apply()
                (runnable.fragment.activity as StartActivity).runOnUiThread {
                    // Every cloud account is already stored, so the success toast and text are
                    // shown instead of a count.
                    Toast.makeText(
                        (runnable.fragment.activity as StartActivity),
                        runnable.fragment.getString(R.string.sync_success),
                        Toast.LENGTH_SHORT
                    ).show()
                    runnable.fragment.view!!.findViewById<TextView>(R.id.tv_slide3_desc).setText(runnable.fragment.getString(R.string.sync_success))
                    runnable.fragment.checkMarkProgress()
                }
            }
        } else {
            (runnable.fragment.activity as StartActivity).sharedPreferences.edit().putBoolean("autoSync", true).apply()
            (runnable.fragment.activity as StartActivity).runOnUiThread {
                Toast.makeText(
                    (runnable.fragment.activity as StartActivity),
                    runnable.fragment.getString(R.string.sync_success),
                    Toast.LENGTH_SHORT
                ).show()
                runnable.fragment.view!!.findViewById<TextView>(R.id.tv_slide3_desc).setText(runnable.fragment.getString(R.string.sync_success))
                runnable.fragment.checkMarkProgress()
            }
        }
    }
}
