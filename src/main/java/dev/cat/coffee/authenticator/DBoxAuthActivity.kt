/*
 * Depends on onResume running twice. The first pass starts Dropbox sign-in. The pass after
 * returning reports success when a token exists, or otherwise finishes with the default canceled
 * result.
 */
package dev.cat.coffee.authenticator

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

import com.dropbox.core.android.Auth

// runs Dropbox's OAuth and returns RESULT_OK once a token has come back
class DBoxAuthActivity : AppCompatActivity() {
    /**
     * Stops a later resume without a token from starting sign-in a second time.
     */
    private var authStarted = false

    override fun onResume() {
        super.onResume()
        when {
            Auth.getOAuth2Token() != null -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            !authStarted -> {
                authStarted = true
                Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key))
            }
            else -> finish()
        }
    }
}
