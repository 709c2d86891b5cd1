/*
 * On the start screen's second slide, starts Google Drive setup through GDriveManager when
 * clouds[1] is unset. Otherwise it shows a snackbar offering a reset through
 * Slide2GDriveResetListener.
 */
package dev.cat.coffee.authenticator

import android.view.View
import com.google.android.material.snackbar.Snackbar

class Slide2GDriveClickListener(val fragment: StartActivity.Slide2Fragment):View.OnClickListener{
    override fun onClick(view: View?) {
        if(!(fragment.activity as StartActivity).clouds[1]){
            val gDriveManager = GDriveManager(fragment.activity as StartActivity, "", true)
            gDriveManager.registerCallBack(Slide2GDriveCallback(this))
            gDriveManager.startSync()
        }
        else{
            Snackbar.make(fragment.fragmentView, fragment.getString(R.string.gdrive_already), Snackbar.LENGTH_LONG).setAction(fragment.getString(R.string.reset), Slide2GDriveResetListener(this)).show()
        }
    }
}
