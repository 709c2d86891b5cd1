package dev.cat.coffee.authenticator

// the Google Drive callback that SyncNowRunnable registers; the found-accounts dialog reads its runnable and otpManager
abstract class SyncNowCallBack(val runnable: SyncNowRunnable, val otpManager: OTPManager) : GDriveManager.GDriveCallback
