/*
 * Opens the app menu bottom sheet from the toolbar's navigation icon. Until the sheet has built
 * its view once, each click gives it the menu action argument and a click handler. Help and Sync
 * start their activities, and the accounts entry closes the sheet and recreates the main screen.
 * Later clicks only show the same sheet again.
 */
package dev.cat.coffee.authenticator

import android.content.Intent
import android.os.Bundle
import android.view.View

class AppMenuClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (!activity.bottomSheetFragment.initialized) {
            activity.bottomSheetFragment.arguments = Bundle().apply { putString("action", "MainAppMenu") }
            activity.bottomSheetFragment.setMOnClickListener { v ->
                when (v.id) {
                    R.id.nav_help -> {
                        activity.startActivity(Intent(activity, HelpActivity::class.java))
                    }
                    R.id.nav_sync -> {
                        activity.startActivity(Intent(activity, SyncActivity::class.java))
                    }
                    R.id.nav_otp1 -> {
                        activity.bottomSheetFragment.dismiss()
                        activity.recreate()
                    }
                }
            }
        }
        activity.bottomSheetFragment.show(activity.supportFragmentManager, activity.bottomSheetFragment.tag)
    }
}
