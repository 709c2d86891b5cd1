// Stand-in for the lockscreen library's EnterPinActivity (not served): a PIN screen that keeps a new PIN
// (getIntent(context, true)) or checks the kept one and returns RESULT_OK; a wrong PIN keeps it up; back returns 1.
package com.amirarcane.lockscreen.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class EnterPinActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_SET_PIN = "set_pin"
        const val RESULT_BACK_PRESSED = 1
        private const val PREFERENCES = "lockscreen"
        private const val KEY_PIN = "pin"

        @JvmStatic
        fun getIntent(context: Context, setPin: Boolean): Intent =
            Intent(context, EnterPinActivity::class.java).putExtra(EXTRA_SET_PIN, setPin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val setPin = intent.getBooleanExtra(EXTRA_SET_PIN, false)
        val preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val title = TextView(this).apply { text = if (setPin) "Set a PIN" else "Enter your PIN" }
        val pin = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        val ok = Button(this).apply { text = "OK" }
        ok.setOnClickListener {
            val entered = pin.text.toString()
            when {
                entered.isEmpty() -> return@setOnClickListener
                setPin -> preferences.edit().putString(KEY_PIN, entered).apply()
                entered != preferences.getString(KEY_PIN, null) -> {
                    title.text = "Wrong PIN"
                    pin.text.clear()
                    return@setOnClickListener
                }
            }
            setResult(Activity.RESULT_OK)
            finish()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(pin)
            addView(ok)
        })
    }

    override fun onBackPressed() {
        setResult(RESULT_BACK_PRESSED)
        finish()
    }
}
