/*
 * Lets the user connect sync backends (Dropbox, local storage, Google Drive), switch auto sync and
 * the PIN lock, and start a sync by hand. onCreate reads flags from the default SharedPreferences
 * to choose which rows are shown, and marks connected backends in clouds. Adding a backend writes
 * its flag and calls recreate(), so the fresh onCreate picks up the new state. Permission
 * requests, activity results and Google Drive callbacks finish the flows that the click listeners
 * start. onResume asks for the PIN once the stored unlock time has passed.
 */
package dev.cat.coffee.authenticator

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.amirarcane.lockscreen.activity.EnterPinActivity
import com.dropbox.core.android.Auth

import kotlinx.android.synthetic.main.activity_sync.*

class SyncActivity : AppCompatActivity() {

    lateinit var db: SQLiteDatabase
    lateinit var sharedPreferences: SharedPreferences
    private var dropboxManager: DropboxManager? = null
    // Index 0 is Dropbox, 1 is local storage and 2 is Google Drive; onCreate sets an entry to true
    // when that backend's preference marks it as connected.
    var clouds = booleanArrayOf(false,false,false)
    // One fragment instance is reused, and its arguments and click listener are set again each
    // time the navigation icon is tapped.
    val bottomSheetFragment: BottomSheetFragment = BottomSheetFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
        setSupportActionBar(toolbar)
        dropboxManager = DropboxManager(this)

        llAddCloud.setOnClickListener { _ ->
            addCloud()
        }

        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
        toolbar.setNavigationOnClickListener {

            bottomSheetFragment.arguments = Bundle().apply {
                putString("action", "MainAppMenu")
            }

            bottomSheetFragment.mOnClickListener = View.OnClickListener { v ->
                when (v.id) {
                    R.id.nav_otp1 -> {
                        startActivity(Intent(this@SyncActivity, MainActivity::class.java))
                    }
                    R.id.nav_help -> {
                        val intent = Intent(this@SyncActivity, HelpActivity::class.java)
                        startActivity(intent)
                    }
                    // Dismissing before recreate() closes the sheet; the rebuilt activity then
                    // reads every preference again.
                    R.id.nav_sync -> {
                        //refresh activity
                        bottomSheetFragment.dismiss()
                        recreate()
                    }
                }
            }
            bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)
        }


        db = DB(this).writableDatabase


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        //IF Dropbox key exists
        if(sharedPreferences.contains("dropboxAccessToken")) {
            ll_empty_cloud.visibility = View.GONE
            llAddCloud.visibility = View.VISIBLE
            llAddCloudEmpty.visibility = View.GONE
            ll_sync_settings.visibility = View.VISIBLE
            alert_select_dropbox.visibility = View.VISIBLE
            clouds[0] = true
        }
        //IF Local storage sync is enabled
        if(sharedPreferences.contains("localStorage")) {
            if(sharedPreferences.getBoolean("localStorage", false)) {
                ll_empty_cloud.visibility = View.GONE
                llAddCloud.visibility = View.VISIBLE
                llAddCloudEmpty.visibility = View.GONE
                ll_sync_settings.visibility = View.VISIBLE
                alert_select_localstorage.visibility = View.VISIBLE
                clouds[1] = true
            }
        }

        //IF Google Drive key exists
        if(sharedPreferences.contains("gDrive")) {
            if(sharedPreferences.getBoolean("gDrive", false)) {
                ll_empty_cloud.visibility = View.GONE
                llAddCloud.visibility = View.VISIBLE
                llAddCloudEmpty.visibility = View.GONE
                ll_sync_settings.visibility = View.VISIBLE
                alert_select_gdrive.visibility = View.VISIBLE
                clouds[2] = true
            }
        }

        if (sharedPreferences.getBoolean("autoSync", false)) {
            sw_auto_sync.isChecked = true
            btn_sync_now.visibility = View.GONE
        }

        btn_sync_now.setOnClickListener {
            println("btn_sync_now click")
            //ASK WRITE_EXTERNAL_STORAGE IF VERSION >= 23
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The request goes out only when neither permission is granted. Request code 1
                // makes onRequestPermissionsResult call syncNow() once both are granted.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), 1
                    )
                } else
                    syncNow()
            } else
                syncNow()
        }

        sw_auto_sync.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                //ASK WRITE_EXTERNAL_STORAGE IF VERSION >= 23
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ), 2
                        )
                        // The switch goes back to off while the request is pending, and this
                        // listener runs again with false (showing the button and storing autoSync
                        // false). When both permissions are granted, result code 2 clicks the
                        // switch on again.
                        sw_auto_sync.isChecked = false
                    } else {
                        sharedPreferences.edit().putBoolean("autoSync", true).apply()
                        // Auto sync passes animate = false to the runnable, while the button uses
                        // the default true.
                        syncNow(false)
                    }
                } else {
                    sharedPreferences.edit().putBoolean("autoSync", true).apply()
                    syncNow(false)
                }
            } else {
                btn_sync_now.visibility = View.VISIBLE
                sharedPreferences.edit().putBoolean("autoSync", false).apply()
            }
        }

        iv_db_remove.setOnClickListener(DbRemoveClickListener(this))

        iv_ls_remove.setOnClickListener(LsRemoveClickListener(this))

        iv_gd_remove.setOnClickListener(GdRemoveClickListener(this))

        // This is set before the listener below is attached, so the initial state neither writes
        // lockEnabled nor opens the PIN screen.
        sw_pin_lock.isChecked = sharedPreferences.getBoolean("lockEnabled", false)

        sw_pin_lock.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferences.edit().putBoolean("lockEnabled", isChecked).apply()
            if(isChecked) {
                // This starts the activity without a request code, so its result never reaches
                // onActivityResult.
                val intent = EnterPinActivity.getIntent(
                        applicationContext,
                        true
                )
                startActivity(intent)
            }
        }

        llAddCloudEmpty.setOnClickListener {
            addCloud()
        }
    }

    private fun addCloud() {

        // A null parent is passed because the dialog supplies the container for the view.
        val alertLayout = LayoutInflater.from(this).inflate(R.layout.alert_cloud_list, null)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.sync_alert_select_cloud_title)
            .setView(alertLayout)
            .create()

        dialog.show()

        alertLayout.findViewById<LinearLayout>(R.id.alert_select_dropbox)
            .setOnClickListener {
                // Request code 0 sends the result to onActivityResult, which reads the Dropbox
                // token.
                startActivityForResult(Intent(this, DBoxAuthActivity::class.java), 0)
                dialog.dismiss()
            }

        alertLayout.findViewById<LinearLayout>(R.id.alert_select_localstorage)
            .setOnClickListener {
                //ASK WRITE_EXTERNAL_STORAGE IF VERSION >= 23
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ), 3
                        )
                    } else {
                        sharedPreferences.edit().putBoolean("localStorage", true).apply()
                        recreate()
                    }
                } else {
                    sharedPreferences.edit().putBoolean("localStorage", true).apply()
                    recreate()
                }
                // The dialog closes whichever path was taken, including while a permission request
                // is still pending.
                dialog.dismiss()
            }


        alertLayout.findViewById<LinearLayout>(R.id.alert_select_gdrive)
            .setOnClickListener {
                // When its callback fires, this manager stores the gDrive flag, closes the dialog
                // and rebuilds the screen. A sign-in result that comes back with
                // GDriveManager.REQUEST_CODE_SIGN_IN is handled in onActivityResult.
                val gdManager = GDriveManager(this, "", true)
                gdManager.registerCallBack(object : GDriveManager.GDriveCallback {
                    override fun callBackReturn() {
                        sharedPreferences.edit().putBoolean("gDrive", true).apply()
                        dialog.dismiss()
                        recreate()
                    }
                })
                gdManager.startSync()
            }
    }


    // Each call starts a new background thread that runs SyncNowRunnable with this activity and
    // the animate flag.
    private fun syncNow(animate: Boolean = true) {
        val thread = Thread(SyncNowRunnable(this, animate))
        thread.start()
    }

    // Two separate channels use request code 2 here. In this method it means the auto-sync
    // permission request, and in onActivityResult it means the PIN screen.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                1 -> {
                    syncNow()
                }
                2 -> {
                    // The switch was reset to off, so performClick turns it on. Its listener runs
                    // again, finds both permissions granted, and stores autoSync and syncs.
                    sw_auto_sync.performClick()
                }
                3 -> {
                    // This finishes the local-storage choice from the dialog. It marks the backend
                    // as enabled, sets firstSync to false, turns on auto sync, and recreates the
                    // screen to show the row.
                    sharedPreferences.edit().putBoolean("localStorage", true).apply()
                    sharedPreferences.edit().putBoolean("firstSync", false).apply()
                    sharedPreferences.edit().putBoolean("autoSync", true).apply()
                    recreate()
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.sync_access_text), Toast.LENGTH_SHORT).show()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            0 -> {
                if (resultCode == Activity.RESULT_OK) {

                    // A token is saved only if none is stored yet. If Auth.getOAuth2Token()
                    // returns null, nothing is written and the screen stays as it is.
                    if (sharedPreferences.getString("dropboxAccessToken", null) == null) {

                        val accessToken = Auth.getOAuth2Token()
                        if (accessToken != null) {
                            sharedPreferences.edit().putString("dropboxAccessToken", accessToken).apply()
                            sharedPreferences.edit().putBoolean("firstSync", false).apply()

                            recreate()
                        }
                    }
                }
            }
            GDriveManager.REQUEST_CODE_SIGN_IN -> {
                if (resultCode == Activity.RESULT_OK) {
                    // This is built without the third argument used in addCloud. Its callback
                    // stores the gDrive flag and recreates the screen, with no dialog to close.
                    val gdManager = GDriveManager(this, "")
                    gdManager.registerCallBack(object : GDriveManager.GDriveCallback {
                        override fun callBackReturn() {
                            sharedPreferences.edit().putBoolean("gDrive", true).apply()
                            recreate()
                        }
                    })
                    gdManager.startSync()
                }
            }
            2 -> {
                when {
                    // 300000 ms is five minutes, so a PIN entered at time t suppresses showPin
                    // until t + 300000.
                    resultCode == Activity.RESULT_OK -> sharedPreferences.edit().putLong("lockTime",
                            System.currentTimeMillis() + 300000).apply()
                    // Backing out of the PIN screen also leaves this activity, so the screen is
                    // not reachable without the PIN.
                    resultCode == EnterPinActivity.RESULT_BACK_PRESSED -> onBackPressed()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onResume() {
        super.onResume()
        // This also runs when returning from the PIN screen. After a correct PIN, lockTime is
        // already in the future, so the prompt does not open again right away.
        showPin()
    }

    private fun showPin() {
        if(sharedPreferences.getBoolean("lockEnabled", false)) {
            // A missing lockTime reads as 0, which is always in the past, so the first resume with
            // the lock enabled always asks for the PIN.
            if(sharedPreferences.getLong("lockTime", 0) < System.currentTimeMillis()) {
                val intent = Intent(applicationContext, EnterPinActivity::class.java)
                startActivityForResult(intent,2)
            }
        }
    }

}
