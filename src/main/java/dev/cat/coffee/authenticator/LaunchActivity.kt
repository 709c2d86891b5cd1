/*
 * Runs the library's PIN lock screen, turning off its forgot option on each resume and ignoring
 * the forgot, failure and success callbacks.
 */
package dev.cat.coffee.authenticator

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity
import com.github.omadahealth.lollipin.lib.managers.LockManager

class LaunchActivity : AppLockActivity() {
    override fun onResume() {
        super.onResume()
        val lockManager = LockManager.getInstance()
        // Set on every resume, after the base class's own resume work.
        lockManager.appLock.shouldShowForgot = false
    }
    /**
     * Left empty, so a request for the forgot dialog shows nothing.
     */
    override fun showForgotDialog() { }
    override fun onPinFailure(attempts: Int) { }
    override fun onPinSuccess(attempts: Int) { }
}
