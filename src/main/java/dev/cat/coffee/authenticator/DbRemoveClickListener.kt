/*
 * Asks for confirmation and, on apply, removes the stored Dropbox access token from the sync
 * screen's preferences. It then recreates the screen so it redraws without Dropbox sync. Cancel
 * only closes the dialog.
 */
package dev.cat.coffee.authenticator

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

class DbRemoveClickListener(
    val activity: SyncActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.sync_remove_sync_db)
            .setPositiveButton(
                R.string.apply,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        activity.sharedPreferences
                            .edit()
                            .remove("dropboxAccessToken")
                            .apply()

                        // apply() writes to disk in the background, but the in-memory preferences
                        // already lack the key when the screen rebuilds.
                        activity.recreate()
                    }
                }
            )
            .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            .create()
            .show()
    }
}
