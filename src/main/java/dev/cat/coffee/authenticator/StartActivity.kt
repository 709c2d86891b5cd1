/*
 * Runs a three-slide onboarding flow and lets the user link Dropbox, Google Drive or local storage
 * before the main screen opens. Returning users, marked by the "hello" preference, skip it. The
 * Next button steps through the slides in order. Sign-in and permission results come back to the
 * activity, which records them in preferences and in clouds, then ticks the matching mark on the
 * second slide. The third slide goes straight to the main screen when nothing is linked, and
 * otherwise starts a background sync.
 */
package dev.cat.coffee.authenticator

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import cdflynn.android.library.checkview.CheckView

import com.dropbox.core.android.Auth

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_start.*

class StartActivity : AppCompatActivity() {

    // Counts Next presses, starting at 0. The click handler branches on its value and then
    // increments it, so 0 shows slide 2, 1 shows slide 3 and 2 opens the main screen.
    private var slide = 0

    private lateinit var slide1Fragment: Slide1Fragment
    // Created in onCreate. The result callbacks call its check methods, which read fragmentView,
    // so they need its view to be inflated already.
    internal lateinit var slide2Fragment: Slide2Fragment
    internal lateinit var slide3Fragment: Slide3Fragment
    // Each flag is set once a provider is linked, either here or from saved preferences.
    // Slide3Fragment reads the flags to decide whether there is anything to sync.
    internal var clouds = booleanArrayOf(false, false, false)
    // 0: dropbox, 1: gdrive, 2: local storage

    lateinit var sharedPreferences: SharedPreferences
    internal lateinit var db: SQLiteDatabase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        db = DB(this).writableDatabase
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // "hello" defaults to true, so a first install shows the onboarding. launchHomeScreen
        // stores false, and later launches go straight to MainActivity.
        if (!sharedPreferences.getBoolean("hello", true)) {
            // With the lock enabled, setting lockTime to 0 makes the stored lock moment as old as
            // possible.
            if (sharedPreferences.getBoolean("lockEnabled", false))
                sharedPreferences.edit().putLong("lockTime", 0).apply()

            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // Together with the transparent status bar set in changeStatusBarColor, this lets the
            // slides draw behind the status bar.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        setContentView(R.layout.activity_start)

        slide1Fragment = Slide1Fragment()
        slide2Fragment = Slide2Fragment()
        slide3Fragment = Slide3Fragment()

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.frame_fragment, slide1Fragment)
        ft.commit()

        // Worked example: the first press shows slide 2 and sets slide to 1. The second press
        // relabels the button "start", hides Skip, shows slide 3 and sets slide to 2. The third
        // press opens the main screen.
        btn_next.setOnClickListener {
            when(slide) {
                0 -> {
                    val fragmentTransaction2 = supportFragmentManager.beginTransaction()
                    fragmentTransaction2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    fragmentTransaction2.replace(R.id.frame_fragment, slide2Fragment, "slide2")
                    fragmentTransaction2.commit()
                }
                1 -> {
                    btn_next.text = getString(R.string.start)
                    btn_skip.visibility = View.INVISIBLE

                    val fragmentTransaction3 = supportFragmentManager.beginTransaction()
                    fragmentTransaction3.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    fragmentTransaction3.replace(R.id.frame_fragment, slide3Fragment, "slide3")
                    fragmentTransaction3.commit()
                }
                2 -> launchHomeScreen()
            }
            slide++
        }

        changeStatusBarColor()

        btn_skip.setOnClickListener {
            launchHomeScreen()
        }
    }

    class Slide1Fragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.welcome_slide1, container, false)
        }
    }

    // Setting "hello" to false before finishing is what keeps the onboarding from appearing again
    // on later launches.
    private fun launchHomeScreen() {
        sharedPreferences.edit().putBoolean("hello", false).apply()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    class Slide2Fragment : Fragment() {
        internal lateinit var fragmentView: View

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            fragmentView = inflater.inflate(R.layout.welcome_slide2, container, false)

            // Marks are restored from saved preferences, so providers linked earlier show as
            // ticked and their clouds flags are set again whenever this view is recreated.
            if ((activity as StartActivity).sharedPreferences.contains("dropboxAccessToken"))
            {
                (activity as StartActivity).clouds[0] = true
                fragmentView.findViewById<CheckView>(R.id.ch_check_db).check()
            }

            if ((activity as StartActivity).sharedPreferences.getBoolean("gDrive", false))
            {
                (activity as StartActivity).clouds[1] = true
                fragmentView.findViewById<CheckView>(R.id.ch_check_gd).check()
            }
            if ((activity as StartActivity).sharedPreferences.getBoolean("localStorage", false))
            {
                (activity as StartActivity).clouds[2] = true
                fragmentView.findViewById<CheckView>(R.id.ch_check_ls).check()
            }

            fragmentView.findViewById<ImageButton>(R.id.ibAddDropbox).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // An unlinked Dropbox starts DBoxAuthActivity with request code 0, which
                    // onActivityResult handles. A linked one shows a snackbar instead of signing
                    // in again.
                    if (!(activity as StartActivity).clouds[0]) {
                        (activity as StartActivity).startActivityForResult(Intent(activity as StartActivity, DBoxAuthActivity::class.java), 0)
                    }
                    else {
                        val snackbar = Snackbar.make(fragmentView, getString(R.string.dropbox_already), Snackbar.LENGTH_LONG)
                        snackbar.setAction(getString(R.string.reset), object: View.OnClickListener {
                            // Reset clears the flag, the stored token and the tick together. This
                            // lets the next tap on the button start a new sign-in.
                            override fun onClick(v: View?) {
                                (activity as StartActivity).clouds[0] = false
                                (activity as StartActivity).sharedPreferences.edit().remove("dropboxAccessToken").apply()
                                fragmentView.findViewById<CheckView>(R.id.ch_check_db).uncheck()
                            }
                        })
                        snackbar.show()
                    }
                }
            })

            fragmentView.findViewById<ImageButton>(R.id.ibAddGDrive).setOnClickListener(
                    Slide2GDriveClickListener(
                            this
                    )
            )

            fragmentView.findViewById<ImageButton>(R.id.ibAddLocalStorage).setOnClickListener(
                    Slide2LocalClickListener(
                            this
                    )
            )

            return fragmentView
        }

        fun setCheckedDropboxLogo() {
            fragmentView.findViewById<CheckView>(R.id.ch_check_db).check()
        }

        fun setCheckedLocalLogo() {
            fragmentView.findViewById<CheckView>(R.id.ch_check_ls).check()
        }

        fun setCheckedGDriveLogo() {
            fragmentView.findViewById<CheckView>(R.id.ch_check_gd).check()
        }
    }

    // Request code 0 is the Dropbox sign-in started from Slide2Fragment. The Google Drive branch
    // uses GDriveManager's own sign-in code.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.d("StartActivity_GDriveManager", "onActivityResult")

        when (requestCode) {
            0 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A token is fetched and saved only when none is stored yet, so an existing
                    // token is never overwritten here.
                    if ((sharedPreferences.getString("dropboxAccessToken", null) == null)) {
                        val accessToken = Auth.getOAuth2Token()
                        if (accessToken != null) {
                            sharedPreferences.edit().putString("dropboxAccessToken", accessToken).apply()
                            clouds[0] = true
                            slide2Fragment.setCheckedDropboxLogo()
                        }
                    }
                }
            }
            GDriveManager.REQUEST_CODE_SIGN_IN -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("StartActivity_GDriveManager", "RESULT_OK")

                    // The Drive flag and tick are set inside the callback, not right after
                    // startSync, so they change only when GDriveManager calls back.
                    val gm = GDriveManager(this, "")
                    gm.registerCallBack(object : GDriveManager.GDriveCallback {
                        override fun callBackReturn() {
                            sharedPreferences.edit().putBoolean("gDrive", true).apply()
                            slide2Fragment.setCheckedGDriveLogo()
                            clouds[1] = true
                        }
                    })

                    Log.d("StartActivity_GDriveManager", "restart sync")
                    gm.startSync()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Both the first and second grant entries must be PERMISSION_GRANTED for local storage to
        // count as enabled. Any other result shows a toast explaining why access is needed.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Only request code 0 enables local storage. A full grant under any other code does
            // nothing here.
            if (requestCode == 0) {
                sharedPreferences.edit().putBoolean("localStorage", true).apply()
                slide2Fragment.setCheckedLocalLogo()
                clouds[2] = true
            }
        }
        else
            Toast.makeText(this, getString(R.string.sync_access_text), Toast.LENGTH_SHORT).show()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    class Slide3Fragment : Fragment()
    {
        private lateinit var fragmentView: View

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            fragmentView = inflater.inflate(R.layout.welcome_slide3, container, false)

            // With no provider in clouds, onCreateView leaves for the main screen at once.
            // Otherwise it starts the sync on a new thread, so the slide's view is returned
            // without waiting for it.
            if (!((activity as StartActivity).clouds[0] || (activity as StartActivity).clouds[1] || (activity as StartActivity).clouds[2]))
                (activity as StartActivity).launchHomeScreen()
            else
                Thread(Slide3SyncRunnable(this)).start()

            return fragmentView
        }

        /**
         * Hides the progress bar and shows the check mark. It uses requireView, so it throws if
         * the view is not created. Because it changes views, it must run on the main thread.
         */
        fun checkMarkProgress() {
            requireView().findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
            requireView().findViewById<CheckView>(R.id.progress_check).check()
        }
    }
}
