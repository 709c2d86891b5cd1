package dev.cat.coffee.authenticator

import android.content.Context
import android.util.Log

import com.dropbox.core.DbxException
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.http.HttpRequestor
import com.dropbox.core.http.StandardHttpRequestor
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.WriteMode

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

class DropboxManager(private val context: Context) {
    private lateinit var client: DbxClientV2

    companion object {
        private const val TAG = "DropboxManager"
        // the HTTP client that reaches Dropbox's servers
        var httpRequestor: HttpRequestor = StandardHttpRequestor.INSTANCE
        // uploads run one after another on this thread: Android refuses network use on the main thread
        private val uploads = Executors.newSingleThreadExecutor()
    }

    fun initDbxClient(accessToken: String) {
        val config = DbxRequestConfig.newBuilder(context.packageName).withHttpRequestor(httpRequestor).build()
        client = DbxClientV2(config, accessToken)
    }

    // uploads the file to the path, replacing what is there, off the caller's thread
    fun writeToDropbox(file: File, path: String) = uploads.execute {
        try {
            FileInputStream(file).use { client.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(it) }
        } catch (e: DbxException) {
            Log.e(TAG, "upload of $path failed", e)
        } catch (e: IOException) {
            Log.e(TAG, "upload of $path failed", e)
        }
    }

    // downloads the path into the file (appending when append is set); the file is left as it was when nothing is there
    fun writeToStorage(path: String, file: File, append: Boolean) {
        try {
            val downloader = client.files().download(path)
            FileOutputStream(file, append).use { downloader.download(it) }
        } catch (e: DbxException) {
            Log.e(TAG, "download of $path failed", e)
        } catch (e: IOException) {
            Log.e(TAG, "download of $path failed", e)
        }
    }
}
