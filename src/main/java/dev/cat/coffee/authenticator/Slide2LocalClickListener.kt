/*
 * Turns on local storage sync from the start screen's second slide. When clouds[2] is unset, it
 * first checks storage permissions on Android 6 and later. It then saves the localStorage flag,
 * ticks the check view and sets clouds[2]. When already on, a snackbar offers a reset through
 * Slide2LocalResetListener.
 */
package dev.cat.coffee.authenticator

import android.content.pm.PackageManager
import android.view.View
import com.google.android.material.snackbar.Snackbar
import cdflynn.android.library.checkview.CheckView

class Slide2LocalClickListener(val fragment:StartActivity.Slide2Fragment):View.OnClickListener{
    override fun onClick(view: View?) {
        if(!(fragment.activity as StartActivity).clouds[2]){
            // Runtime permissions exist only from API 23, so older versions go straight to
            // enabling.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if ((fragment.activity as StartActivity).checkSelfPermission(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                    && (fragment.activity as StartActivity).checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    (fragment.activity as StartActivity).requestPermissions(
                        arrayOf(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                        ), 0
                    )
                    // After requesting permissions, this click ends with nothing saved and no
                    // check shown.
                    return
                }
            }
            (fragment.activity as StartActivity).sharedPreferences.edit().putBoolean("localStorage", true).apply()
            // The check mark appears only after the flag has been saved.
            fragment.fragmentView.findViewById<CheckView>(R.id.ch_check_ls).check()
            (fragment.activity as StartActivity).clouds[2] = true
        }
        else{
            Snackbar.make(fragment.fragmentView, fragment.getString(R.string.local_already), Snackbar.LENGTH_LONG).setAction(fragment.getString(R.string.reset), Slide2LocalResetListener(this)).show()
        }
    }
}
