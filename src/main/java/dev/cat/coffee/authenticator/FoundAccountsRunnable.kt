/*
 * Builds and shows the restore dialog for the cloud accounts in accsCloudUniq, and uses that list
 * as the set still awaiting a decision. Restore all hands every pending account to otpManager,
 * then runs each sync whose flag is set in the activity's clouds array. Each row can be restored
 * alone, or hidden with an undo option. Restoring or hiding removes the account from the pending
 * list, and undo puts it back. Done then closes the dialog and runs the same enabled syncs.
 */
package dev.cat.coffee.authenticator

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

class FoundAccountsRunnable(
    private val callBack: SyncNowCallBack,
    private val dialogRestoreLayout: View,
    private val accsCloudUniq: MutableList<OTPObject>,
    private val dialogRestoreAccountList: LinearLayout
) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(callBack.runnable.activity)
            .setView(dialogRestoreLayout)

        val dialog = builder.create()
        dialog.show()


        dialogRestoreLayout.findViewById<Button>(R.id.btn_restore_all_account)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A copy of the list is passed, so later changes to accsCloudUniq do not reach
                    // the manager.
                    callBack.otpManager
                        .restoreFromOTPArray(ArrayList(accsCloudUniq))

                    dialog.dismiss()

                    Toast.makeText(
                        callBack.runnable.activity.applicationContext,
                        callBack.runnable.activity.getString(R.string.all_accounts_restored),
                        Toast.LENGTH_SHORT
                    ).show()
                    // In this dialog, indexes 0, 1 and 2 of clouds select Dropbox, local storage
                    // and Google Drive sync.
                    if (callBack.runnable.activity.clouds[0])
                        callBack.otpManager.dropboxSync()

                    if (callBack.runnable.activity.clouds[1])
                        callBack.otpManager.localStorageSync()

                    if (callBack.runnable.activity.clouds[2])
                        callBack.otpManager.gDriveSync()
                }
            })

        dialogRestoreLayout.findViewById<ImageButton>(R.id.ib_close)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }
            })

        for (i in 0 until accsCloudUniq.size) {
            val child: View = callBack.runnable.activity.layoutInflater
                .inflate(R.layout.view_alert_account, null, false)

            val tvAccountText: TextView = child.findViewById(R.id.tv_account_text)
            // Each row shows the issuer and the email joined by a dash.
            tvAccountText.text = accsCloudUniq[i].issuer + " - " + accsCloudUniq[i].email

            child.findViewById<LinearLayout>(R.id.ll_container)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Toast.makeText(
                            callBack.runnable.activity.applicationContext,
                            callBack.runnable.activity.getString(R.string.account_restored),
                            Toast.LENGTH_SHORT
                        ).show()

                        // The container's tag is set to its account once the listeners are
                        // attached, and reset on undo, so v.tag is this row's account.
                        callBack.otpManager.restoreFromOTPObject(v.tag as OTPObject)

                        accsCloudUniq.remove(v.tag as OTPObject)

                        val btnRemoveAccount: ImageButton = v.findViewById(R.id.ib_remove_account)
                        // The restored row's hide button loses its background, gets a done icon
                        // and is disabled, so the row can no longer be hidden.
                        btnRemoveAccount.setBackgroundResource(0)
                        btnRemoveAccount.setImageResource(R.drawable.ic_done_black_24dp)
                        btnRemoveAccount.isEnabled = false

                        // Disabling the row stops the same account from being restored twice.
                        v.isEnabled = false

                        // Done becomes usable only after every account has been restored or
                        // hidden.
                        if (accsCloudUniq.size == 0) {
                            dialogRestoreLayout.findViewById<Button>(R.id.btn_done).isEnabled = true
                        }
                    }
                })

            child.findViewById<ImageButton>(R.id.ib_remove_account)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The hide button sits inside the row container, whose tag holds the
                        // account.
                        val otpObject: OTPObject =
                            (v.parent as LinearLayout).tag as OTPObject
                        accsCloudUniq.remove(otpObject)

                        (v.parent as LinearLayout).visibility = View.GONE
                        ((v.parent.parent) as ConstraintLayout)
                            .findViewById<LinearLayout>(R.id.ll_removed)
                            .apply {
                                // The removed-state view takes the account as its tag so that undo
                                // can find it.
                                tag = otpObject
                                visibility = View.VISIBLE
                            }

                        if (accsCloudUniq.size == 0)
                            dialogRestoreLayout
                                .findViewById<Button>(R.id.btn_done).isEnabled = true
                    }
                })

            // This listener is set again on each pass of the loop with the same behaviour, so only
            // the last assignment remains.
            dialogRestoreLayout.findViewById<Button>(R.id.btn_done)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()

                        if (callBack.runnable.activity.clouds[0])
                            callBack.otpManager.dropboxSync()

                        if (callBack.runnable.activity.clouds[1])
                            callBack.otpManager.localStorageSync()

                        if (callBack.runnable.activity.clouds[2])
                            callBack.otpManager.gDriveSync()
                    }
                })

            child.findViewById<Button>(R.id.btn_remove_undo)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val otpObject = (v.parent as LinearLayout).tag as OTPObject
                        // Undo returns the account to the pending list, so the list is non-empty
                        // afterwards and done is disabled again.
                        accsCloudUniq.add(otpObject)

                        (v.parent as LinearLayout).visibility = View.GONE
                        ((v.parent.parent) as ConstraintLayout)
                            .findViewById<LinearLayout>(R.id.ll_container)
                            .apply {
                                tag = otpObject
                                visibility = View.VISIBLE
                            }

                        if (accsCloudUniq.size > 0)
                            dialogRestoreLayout
                                .findViewById<Button>(R.id.btn_done).isEnabled = false
                    }
                })

            (child.findViewById(R.id.ll_container) as LinearLayout)
                .tag = accsCloudUniq[i]

            // Rows are added in accsCloudUniq order.
            dialogRestoreAccountList.addView(child)
        }
    }
}
