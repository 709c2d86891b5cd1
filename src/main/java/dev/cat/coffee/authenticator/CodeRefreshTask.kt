/*
 * Runs once a second from MainActivity's timer and switches to the UI thread. There it updates the
 * shared nowSec, animates the countdown bar across one second and redraws the list so the codes
 * follow the clock.
 */
package dev.cat.coffee.authenticator

import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import java.util.TimerTask

class CodeRefreshTask(private val activity: MainActivity) : TimerTask() {

    override fun run() {
        activity.runOnUiThread {
            // Example: at 1,000,045 seconds, 1,000,045 % 30 = 25, so the bar animates from 2500 to
            // 2600.
            activity.nowSec = ((System.currentTimeMillis() / 1000) % 30).toInt()
            val animation: ObjectAnimator = ObjectAnimator.ofInt (
                activity.findViewById<ProgressBar>(R.id.pb_time_accs),
                "progress",
                100 * activity.nowSec,
                100 * activity.nowSec + 100
            )
            animation.duration = 1000L
            animation.interpolator = LinearInterpolator()
            animation.start()
            activity.listAdapter.notifyDataSetChanged()
        }
    }
}
