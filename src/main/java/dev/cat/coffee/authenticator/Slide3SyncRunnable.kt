/*
 * Runs the first sync from the start screen's third slide. After a one-second pause it reads the
 * local accounts as JSON, and loads the Dropbox and local-storage copies when clouds[0] and
 * clouds[2] are set. It hands all of them to Slide3SyncCallback, which receives GDriveManager's
 * result after startSync.
 */
package dev.cat.coffee.authenticator

import org.json.JSONArray

class Slide3SyncRunnable(val fragment:StartActivity.Slide3Fragment):Runnable{
    override fun run() {
        // Thread.sleep blocks whichever thread runs this for a full second.
        Thread.sleep(1000)
        val otpManager = OTPManager((fragment.activity as StartActivity), (fragment.activity as StartActivity).db)
        val jsonOtpList = JSONArray(otpManager.getJsonOtpList())
        var jsonDropboxSync = JSONArray()
        var jsonLocalStorageSync = JSONArray()
        if ((fragment.activity as StartActivity).clouds[0]) {
            jsonDropboxSync = otpManager.getJsonDropboxSync()
        }
        if ((fragment.activity as StartActivity).clouds[2]) {
            jsonLocalStorageSync = otpManager.getJsonLocalStorageSync()
        }
        val gDriveManager = GDriveManager((fragment.activity as StartActivity), "", (fragment.activity as StartActivity).clouds[1])
        gDriveManager.registerCallBack(Slide3SyncCallback(this, gDriveManager, jsonDropboxSync, jsonLocalStorageSync, jsonOtpList, otpManager))
        gDriveManager.startSync()
    }
}
