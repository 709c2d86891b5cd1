/*
 * Once callBackReturn runs, stores "gDrive" as true in StartActivity's shared preferences, checks
 * the ch_check_gd CheckView on the fragment and sets clouds index 1 to true.
 */
package dev.cat.coffee.authenticator

import cdflynn.android.library.checkview.CheckView

class Slide2GDriveCallback(private val listener: Slide2GDriveClickListener):GDriveManager.GDriveCallback{
    override fun callBackReturn() {
        (listener.fragment.activity as StartActivity).sharedPreferences.edit().putBoolean("gDrive", true).apply()
        listener.fragment.fragmentView.findViewById<CheckView>(R.id.ch_check_gd).check()
        (listener.fragment.activity as StartActivity).clouds[1] = true
    }
}
