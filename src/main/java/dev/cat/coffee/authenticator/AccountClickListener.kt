/*
 * Handles a tap on an account row. While a selection is open, the tap toggles that account's
 * selection and refreshes the selection bar. Otherwise it records the tap time on the account.
 * When the next tap on the same account comes within a second, it shows the code in a toast and
 * puts it on the clipboard.
 */
package dev.cat.coffee.authenticator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

class AccountClickListener(private val recyclerView: RecyclerView, private val activity: MainActivity):
    View.OnClickListener {
    override fun onClick(v: View) {
        val curAcc = v.tag as OTPObject

        if (activity.listAdapter.isCheckedActive()) {
            activity.listAdapter.check(curAcc.id)
            activity.checkToolbar()
        } else {
            // a second tap within one second copies the code
            if (System.currentTimeMillis() - curAcc.timeLastClick < 1000) {
                Toast.makeText(recyclerView.context, activity.getString(R.string.copied) + " " + curAcc.code, Toast.LENGTH_SHORT).show()
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("copied code", curAcc.code)
                clipboard.setPrimaryClip(clip)
            } else {
                // Only the first tap of a pair stores its time, and the copying tap leaves it
                // unchanged, so a third quick tap within a second of the first copies again.
                curAcc.timeLastClick = System.currentTimeMillis()
            }
        }
    }

}
