/*
 * On click, undoes the local-storage choice: sets clouds index 2 to false, removes the
 * "localStorage" preference and unchecks the ch_check_ls CheckView on the fragment.
 */
package dev.cat.coffee.authenticator

import android.view.View
import cdflynn.android.library.checkview.CheckView

class Slide2LocalResetListener(private val listener: Slide2LocalClickListener):View.OnClickListener{
    override fun onClick(view: View?) {
        (listener.fragment.activity as StartActivity).clouds[2] = false
        (listener.fragment.activity as StartActivity).sharedPreferences.edit().remove("localStorage").apply()
        listener.fragment.fragmentView.findViewById<CheckView>(R.id.ch_check_ls).uncheck()
    }
}
