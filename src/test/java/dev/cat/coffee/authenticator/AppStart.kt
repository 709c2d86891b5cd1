package dev.cat.coffee.authenticator

import android.content.Intent
import dropbox.server.LocalDropboxServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Starts the app as its launcher does, with the Dropbox server stand-in from stubs/, and prints its first screen's texts.
// Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        DropboxManager.httpRequestor = LocalDropboxServer()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        println("Started ${activity.javaClass.simpleName}:")
        texts(activity.window.decorView).forEach { println("  $it") }
    }
}
