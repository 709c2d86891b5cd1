/*
 * The main screen loads every stored account into otpList in id order, shows it through the Rcv
 * adapter and redraws it each second with CodeRefreshTask. The listeners it creates read and
 * change its public fields: otpManager writes storage, and otpList and listAdapter hold what is
 * shown. checkToolbar is called after each selection change. Adding an account inserts it through
 * otpManager and appends it to the list. On each resume a PIN screen guards the activity when the
 * lock is on, with a five-minute grace period after a correct PIN.
 */
package dev.cat.coffee.authenticator

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.amirarcane.lockscreen.activity.EnterPinActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.material.textfield.TextInputEditText

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Timer

class MainActivity : AppCompatActivity() {

    /**
     * Opened once in onCreate and handed to OTPManager, which uses the same connection.
     */
    lateinit var db: SQLiteDatabase
    lateinit var sharedPreferences: SharedPreferences
    lateinit var otpManager: OTPManager
    lateinit var listAdapter: Rcv
    /**
     * The add, edit and delete paths change both the accounts table and this list, and the adapter
     * displays this same list instance.
     */
    val otpList = ArrayList<OTPObject>()
    /**
     * One instance is reused for every menu opening, and its initialized flag marks the first
     * build.
     */
    val bottomSheetFragment: BottomSheetFragment = BottomSheetFragment()
    // second within the current 30-second step
    var nowSec = 0
    /**
     * Cancelled in onDestroy so the task no longer calls into a destroyed activity.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
        toolbar.setNavigationOnClickListener(AppMenuClickListener(this))

        toolbar_cab.inflateMenu(R.menu.menu_cab)
        toolbar_cab.setOnMenuItemClickListener(CabMenuClickListener(this))

        MobileAds.initialize(this, AdsInitializationListener)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        db = DB(this).writableDatabase
        otpManager = OTPManager(this, db)

        // Cursor columns 0 to 3 match OTPObject's argument order: id, secret, issuer, email.
        val cursor = db.query("accounts", arrayOf("_id", "secret", "issuer", "email"), null, null, null, null, "_id asc")
        while (cursor.moveToNext())
            otpList.add(OTPObject(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)))
        cursor.close()

        listAdapter = Rcv(this, otpList)
        listAdapter.mOnClickListener = AccountClickListener(rv_accounts, this)
        // A long press toggles selection even when none is active, which starts selection mode;
        // after that, plain taps toggle through AccountClickListener.
        listAdapter.mOnLongClickListener = View.OnLongClickListener { v ->
            listAdapter.check((v.tag as OTPObject).id)
            checkToolbar()
            true
        }
        rv_accounts.layoutManager = LinearLayoutManager(this)
        rv_accounts.adapter = listAdapter
        // The add card is hidden along with the list when there are no accounts, which leaves the
        // empty-state view as the way to add one.
        showEmpty(otpList.isEmpty())

        llAddAccount.setOnClickListener { addAccount() }
        ll_empty_accounts.setOnClickListener { addAccount() }

        // With no initial delay, the bar and codes are set right away and then every second.
        timer.scheduleAtFixedRate(CodeRefreshTask(this), 0, 1000)
    }

    // shows the selection bar while accounts are selected; edit is offered for one account only
    fun checkToolbar() {
        toolbar_cab.visibility = if (listAdapter.isCheckedActive()) View.VISIBLE else View.GONE
        toolbar_cab.menu.findItem(R.id.cab_edit).isVisible = listAdapter.checkedList.size == 1
    }

    private fun showEmpty(empty: Boolean) {
        ll_empty_accounts.visibility = if (empty) View.VISIBLE else View.GONE
        ll_content_main.visibility = if (empty) View.GONE else View.VISIBLE
        llAddAccount.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun addAccount() {
        val alertLayout = layoutInflater.inflate(R.layout.alert_add_account, null, false)
        AlertDialog.Builder(this)
            .setView(alertLayout)
            .setTitle(R.string.main_add_account)
            .setPositiveButton(R.string.add) { _, _ ->
                val secret = alertLayout.findViewById<TextInputEditText>(R.id.et_new_acc_secret).text.toString().trim()
                val issuer = alertLayout.findViewById<TextInputEditText>(R.id.et_new_acc_issuer).text.toString()
                val email = alertLayout.findViewById<TextInputEditText>(R.id.et_new_acc_email).text.toString()
                // A blank secret is dropped without any message, while issuer and email may be
                // empty.
                if (secret.isNotEmpty()) {
                    // The row id returned by the insert becomes the account's id, narrowed to Int.
                    val id = otpManager.insert(secret, issuer, email)
                    otpList.add(OTPObject(id.toInt(), secret, issuer, email))
                    listAdapter.notifyDataSetChanged()
                    showEmpty(false)
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2 is the request code that showPin uses for the PIN screen.
        if (requestCode == 2) {
            when (resultCode) {
                // no PIN is asked for the next 5 minutes
                Activity.RESULT_OK -> sharedPreferences.edit().putLong("lockTime", System.currentTimeMillis() + 300000).apply()
                // back on the PIN screen leaves this screen
                EnterPinActivity.RESULT_BACK_PRESSED -> onBackPressed()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        showPin()
    }

    private fun showPin() {
        // lockTime marks the end of the grace period and reads as 0 when never set, so the PIN is
        // asked on the first resume.
        if (sharedPreferences.getBoolean("lockEnabled", false) && sharedPreferences.getLong("lockTime", 0) < System.currentTimeMillis())
            startActivityForResult(Intent(applicationContext, EnterPinActivity::class.java), 2)
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }
}
