/*
 * Handles the selection bar's delete and edit actions on the main screen. Delete asks for
 * confirmation, then removes the selected ids from storage through otpManager and from the
 * activity's in-memory list. When no accounts are left, it swaps the list for the empty-state
 * view. Edit opens the add-account form with the secret field hidden, prefilled from the selected
 * account. On save it writes the new issuer and email both to storage and to the list object. Both
 * paths end by clearing the selection and calling checkToolbar.
 */
package dev.cat.coffee.authenticator

import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.google.android.material.textfield.TextInputEditText

class CabMenuClickListener(private val activity: MainActivity) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cab_delete -> {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage(R.string.main_quest_delete_selected_accounts)
                builder.setPositiveButton(R.string.main_cab_delete) { _, _ ->
                    activity.otpManager.delete(activity.listAdapter.checkedList)
                    // Each selected id must exist in otpList, because filter(...)[0] throws when
                    // no account has that id.
                    for (check in activity.listAdapter.checkedList) {
                        activity.otpList.remove(activity.otpList.filter {it.id == check}[0])
                    }
                    // The selection is cleared before checkToolbar so that the bar sees nothing
                    // checked and hides.
                    activity.listAdapter.clearSelection()
                    activity.checkToolbar()
                    activity.listAdapter.notifyDataSetChanged()
                    // With no accounts left, this mirrors MainActivity.showEmpty(true): the
                    // empty-state view is shown, and the list and add card are hidden.
                    if (activity.listAdapter.itemCount == 0) {
                        activity.findViewById<LinearLayout>(R.id.ll_empty_accounts).visibility = View.VISIBLE
                        activity.findViewById<LinearLayout>(R.id.ll_content_main).visibility = View.GONE
                        activity.findViewById<CardView>(R.id.llAddAccount).visibility = View.GONE
                    }
                }
                builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }

                builder.create().show()
            }

            R.id.cab_edit -> {
                val alertLayout: View = activity.layoutInflater.inflate(R.layout.alert_add_account, null, false)
                val issuerEditText = alertLayout.findViewById<TextInputEditText>(R.id.et_new_acc_issuer)
                val emailEditText = alertLayout.findViewById<TextInputEditText>(R.id.et_new_acc_email)
                val secretEditText = alertLayout.findViewById<TextInputEditText>(R.id.et_new_acc_secret)
                // The secret cannot be changed here, so only issuer and email are saved.
                secretEditText.visibility = View.GONE

                // checkToolbar offers edit only when exactly one account is checked, so element 0
                // is that account.
                val checked = activity.listAdapter.checkedList.elementAt(0)
                val curAcc = activity.otpList.filter { it.id == checked }[0]

                issuerEditText.setText(curAcc.issuer)
                emailEditText.setText(curAcc.email)
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setView(alertLayout)
                builder.setMessage(R.string.main_quest_edit_accounts)
                builder.setPositiveButton(R.string.save) { _, _ ->
                    (Thread {
                        activity.otpManager.edit(curAcc.id, issuerEditText.text.toString(), emailEditText.text.toString())
                        val obj = activity.otpList.filter { it.id == curAcc.id }[0]
                        obj.reSetData(
                            issuer = issuerEditText.text.toString(),
                            email = emailEditText.text.toString()
                        )
                        activity.listAdapter.notifyDataSetChanged()
                        activity.listAdapter.clearSelection()
                        activity.checkToolbar()
                    }).run()
                }
                builder.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            }
        }
        // Returns true for every item, which marks the click as consumed.
        return true
    }
}
