/*
 * Starts the spinning animation on the sync screen's Sync now button; because it touches a view,
 * it has to run on the UI thread.
 */
package dev.cat.coffee.authenticator

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

class SyncStartRunnable(
    private val runnable: SyncNowRunnable
) : Runnable {
    override fun run() {
        val btnSyncNow: CircularProgressButton = runnable.activity
            .findViewById(R.id.btn_sync_now)

        btnSyncNow.startAnimation()
    }
}
