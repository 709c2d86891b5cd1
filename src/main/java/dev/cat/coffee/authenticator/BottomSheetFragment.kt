/*
 * Inflates the menu sheet and forwards clicks on its three entries to the listener held at click
 * time, so the listener may be set before or after the view exists.
 */
package dev.cat.coffee.authenticator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

// the app menu: Accounts, Sync and Help; a click on an entry goes to mOnClickListener
class BottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Read by each entry's click lambda when the click happens, and while it is null clicks do
     * nothing.
     */
    @JvmField
    var mOnClickListener: View.OnClickListener? = null
    /**
     * Becomes true once onCreateView has run, and AppMenuClickListener configures the sheet only
     * while it is false.
     */
    var initialized = false

    fun setMOnClickListener(listener: View.OnClickListener) {
        mOnClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_menu, container, false)
        for (id in intArrayOf(R.id.nav_otp1, R.id.nav_sync, R.id.nav_help))
            view.findViewById<View>(id).setOnClickListener { v -> mOnClickListener?.onClick(v) }
        initialized = true
        return view
    }
}
