/*
 * Receives the mobile ads initialization callback and ignores the reported status, serving only as
 * the listener MainActivity passes to MobileAds.initialize.
 */
package dev.cat.coffee.authenticator

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object AdsInitializationListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {

    }
}
