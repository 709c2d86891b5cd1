/*
 * On click, undoes the "gDrive" choice: sets clouds index 1 to false, removes the preference and
 * unchecks the same CheckView that Slide2GDriveCallback checks.
 */
package dev.cat.coffee.authenticator

import android.view.View
import cdflynn.android.library.checkview.CheckView

class Slide2GDriveResetListener(private val listener: Slide2GDriveClickListener):View.OnClickListener{
    override fun onClick(view: View?) {
        (listener.fragment.activity as StartActivity).clouds[1] = false
        (listener.fragment.activity as StartActivity).sharedPreferences.edit().remove("gDrive").apply()
        listener.fragment.fragmentView.findViewById<CheckView>(R.id.ch_check_gd).uncheck()
    }
}
