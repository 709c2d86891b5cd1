// Stand-in for lollipin's AppLockActivity, LockManager and AppLock (not served): a PIN screen whose first PIN is kept,
// later ones checked; it reports to onPinSuccess / onPinFailure and offers "forgot" only while shouldShowForgot.
package com.github.omadahealth.lollipin.lib.managers

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

class AppLock {
    var shouldShowForgot = true
}

class LockManager private constructor() {
    /**
     * appLock exists from the start here, whereas lollipin's LockManager returns null from
     * getAppLock until enableAppLock has been called.
     */
    val appLock = AppLock()

    companion object {
        private val instance = LockManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

abstract class AppLockActivity : AppCompatActivity() {
    private var attempts = 0
    private lateinit var forgot: Button

    abstract fun showForgotDialog()
    abstract fun onPinFailure(attempts: Int)
    abstract fun onPinSuccess(attempts: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("lollipin", Context.MODE_PRIVATE)
        val pin = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        val ok = Button(this).apply { text = "OK" }
        forgot = Button(this).apply { text = "Forgot?" }
        forgot.setOnClickListener { showForgotDialog() }
        ok.setOnClickListener {
            val entered = pin.text.toString()
            if (entered.isEmpty()) return@setOnClickListener
            attempts++
            val kept = preferences.getString("passcode", null)
            if (kept == null || kept == entered) {
                if (kept == null) preferences.edit().putString("passcode", entered).apply()
                onPinSuccess(attempts)
                finish()
            } else {
                pin.text.clear()
                onPinFailure(attempts)
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pin)
            addView(ok)
            addView(forgot)
        })
    }

    override fun onPostResume() {
        super.onPostResume()
        forgot.visibility = if (LockManager.getInstance().appLock.shouldShowForgot) View.VISIBLE else View.GONE
    }
}
