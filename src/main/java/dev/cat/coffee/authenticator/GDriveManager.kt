/*
 * Syncs one plain-text file, named by fileName, between this app and Google Drive using the Play
 * Services Drive API and its Task callbacks. startSync either calls the callback at once or signs
 * in, and a sign-in that needs the user resumes through onResult. Both paths then run
 * initializeDriveClient and getAppFolder, which stores the Drive root in the shared companion
 * field parent. getAppFile then searches that folder, reads the file when data is empty and
 * overwrites it otherwise. When no usable match exists, it creates the file from data and searches
 * again. registerCallBack must run before startSync, and the callback fires only when sync is
 * disabled or after a successful read.
 */
package dev.cat.coffee.authenticator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveClient
import com.google.android.gms.drive.DriveContents
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.DriveId
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class GDriveManager @JvmOverloads constructor(private val context:Context, private var data:String = "", private val enabled:Boolean = false){
    private var driveClient: DriveClient? = null
    private var driveResourceClient: DriveResourceClient? = null
    private var mOpenItemTaskSource: TaskCompletionSource<DriveId>? = null
    /**
     * Set by registerCallBack; if startSync or a read reaches the callback before that, the
     * lateinit access throws UninitializedPropertyAccessException.
     */
    private lateinit var gDriveCallback: GDriveCallback
    private var tempFileCreated = false
    private val fileName = "OTPAuthenticator.data"
    /**
     * Holds the text of the last successful readFile, with every line ending in "\n"; other
     * classes may read it but only this class sets it.
     */
    internal var appFileData = ""
        private set


    internal fun registerCallBack(callback: GDriveCallback){
        gDriveCallback = callback
    }

    interface GDriveCallback{
        fun callBackReturn()
    }


    /**
     * Changing data before startSync decides which branch getAppFile takes: empty means read,
     * anything else means write.
     */
    fun setData(data:String){
        this.data = data
    }

    companion object {
        /**
         * Lives in the companion, so all instances share one folder; createFileInAppFolder and
         * getAppFile dereference it with !!, so getAppFolder must have set it first.
         */
        private var parent:DriveFolder? = null
        private var TAG = "GDriveManager"
        /**
         * The hosting activity's result handler should compare against this code before passing
         * the intent to onResult.
         */
        internal var REQUEST_CODE_SIGN_IN = 1
        private const val REQUEST_CODE_OPEN_ITEM = 1
    }

    internal fun startSync(){
        if (enabled) {
            signIn()
        }
        else{
            gDriveCallback.callBackReturn()
        }
    }

    private fun signIn(){
        val requiredScopes = HashSet<Scope>(2).apply {
            add(Drive.SCOPE_FILE)
            add(Drive.SCOPE_APPFOLDER)
        }
        val account = GoogleSignIn.getLastSignedInAccount(context)
        // A cached account is reused only if it already holds both Drive scopes; an account
        // missing either one goes through interactive sign-in again.
        if (account != null && account.grantedScopes.containsAll(requiredScopes)){
            showMessage("new authentication")
            initializeDriveClient(account)
            getAppFolder()
        }else{
            showMessage("exist")
            val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Drive.SCOPE_FILE)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build()
            // The launch below casts context to Activity, so a non-Activity context throws
            // ClassCastException here.
            val googleSignInClient = GoogleSignIn.getClient(context, signInOptions)
            // the sign-in result is delivered to the activity, which passes it on to onResult
            (context as Activity).startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE_SIGN_IN)
            // Logged right after launching, before the user has finished or cancelled sign-in.
            showMessage("authorized success")
        }
    }

    private fun initializeDriveClient(signInAccount: GoogleSignInAccount) {
        // Every later Drive call goes through driveResourceClient!!, so it must run before
        // getAppFolder on both sign-in paths.
        driveClient = Drive.getDriveClient(context, signInAccount)
        driveResourceClient = Drive.getDriveResourceClient(context, signInAccount)
    }

    private fun createFileInAppFolder(){
        showMessage("createFileInAppFolder")
        val createContentsTask = driveResourceClient!!.createContents()
        // whenAll waits for the single contents task; if it failed, reading
        // createContentsTask.result throws, the chained task fails and the failure listener runs.
        Tasks.whenAll(createContentsTask).continueWithTask(object: Continuation<Void, Task<DriveFile>>{
            override fun then(task: Task<Void>): Task<DriveFile> {
                val contents = createContentsTask.result
                val outputStream = contents.outputStream
                // The writer is flushed but not closed; an exception is swallowed and the file is
                // still created with whatever reached the contents.
                try{OutputStreamWriter(outputStream).apply { write(data); flush() }}
                catch (e:Exception){}
                val changeSet = MetadataChangeSet.Builder()
                        .setTitle(fileName)
                        .setMimeType("text/plain")
                        .setStarred(true)
                        .build()
                // Creates the file as a child of parent and commits the contents filled above.
                return driveResourceClient!!.createFile(parent!!, changeSet, contents)
            }

        }).addOnSuccessListener(object : OnSuccessListener<DriveFile>{
            override fun onSuccess(driveFile: DriveFile?) {
                showMessage("file_created "+driveFile!!.driveId.encodeToString())
                //after creating the file, look it up again
                getAppFile()
            }

        }).addOnFailureListener(object: OnFailureListener{
            override fun onFailure(e: Exception) {
                showMessage("Fail")
            }
        })
    }

    private fun showMessage(message:String){
        Log.d(TAG, message)
    }

    private fun writeFile(driveId: DriveId){
        showMessage("writeFile")
        showMessage("data length "+data.length)
        // Opens write-only, so the bytes written below replace the previous contents once
        // committed.
        val openTask = driveResourceClient!!.openFile(driveId.asDriveFile(), DriveFile.MODE_WRITE_ONLY)
        openTask.continueWithTask(object:Continuation<DriveContents, Task<Void>>{
            override fun then(task: Task<DriveContents>): Task<Void> {
                val driveContents = task.result
                try {
                    val outputStream = driveContents.outputStream
                    // String.toByteArray defaults to UTF-8; nothing is written after this call.
                    outputStream.write(data.toByteArray())
                }catch(e:Exception){
                    showMessage("writeFile failed")
                    e.printStackTrace()
                }
                // Commits even when the write threw; the null metadata argument leaves title and
                // other metadata unchanged.
                return driveResourceClient!!.commitContents(driveContents, null)
            }
        }).addOnSuccessListener(object : OnSuccessListener<Void>{
            override fun onSuccess(result: Void?) {
                showMessage("content_updated")
            }

        }).addOnFailureListener(object : OnFailureListener{
            override fun onFailure(e: Exception) {
                showMessage("content_update_failed")
            }
        })
    }

    private fun readFile(driveId: DriveId){
        showMessage("readFile")
        // Read-only open; the contents are discarded after reading, so nothing on Drive changes.
        val openTask = driveResourceClient!!.openFile(driveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
        openTask.continueWithTask(object:Continuation<DriveContents, Task<Void>>{
            override fun then(task: Task<DriveContents>): Task<Void> {
                val driveContents = task.result
                val sb = StringBuilder()
                try {
                    showMessage("start read")
                    BufferedReader(InputStreamReader(driveContents.inputStream)).use { bufferedReader ->
                        var line: String? = bufferedReader.readLine()
                        while (line != null) {
                            // readLine drops line terminators, so the content "a\r\nb" becomes
                            // "a\nb\n" in appFileData.
                            sb.append(line).append("\n")
                            line = bufferedReader.readLine()
                        }
                    }
                    appFileData = sb.toString()
                    showMessage("file data length "+appFileData.length)
                    // Reached only when the whole read succeeded; on an exception, neither
                    // appFileData nor the callback is updated.
                    gDriveCallback.callBackReturn()
                }catch (e:java.lang.Exception){

                }
                // Closes the opened contents without committing any change.
                return driveResourceClient!!.discardContents(driveContents)
            }
        }).addOnFailureListener(object : OnFailureListener{
            override fun onFailure(e: Exception) {
                showMessage("Unable to read file!")
            }

        })
    }

    private fun getAppFile(){
        showMessage("getAppFile")
        val query = Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                .build()
        // Searches only the direct children of parent whose title equals fileName.
        driveResourceClient!!.queryChildren(parent!!,query)
                .addOnSuccessListener(object : OnSuccessListener<MetadataBuffer>{
                    override fun onSuccess(metadatas: MetadataBuffer) {
                        showMessage("ok")
                        // Handle the list of metadata objects here
                        for(metadata in metadatas){
                            showMessage("find file")
                            // Invalid or trashed entries are skipped, so a file in the trash
                            // counts as missing and a new one gets created.
                            if (metadata == null || !metadata.isDataValid || metadata.isTrashed)
                                continue
                            val driveId = metadata.driveId
                            val title = metadata.title
                            showMessage("each file")
                            showMessage(title)
                            // Check if the file matches the name you are looking for
                            if (title == fileName) {
                                //read the file when there is no local data, otherwise upload the data
                                if (data.isEmpty()){
                                    readFile(driveId)
                                }
                                else{
                                    writeFile(driveId)
                                }
                                // Found the file, no need to continue loop
                                showMessage("file readen or writen, return")
                                // The buffer is released on both exits, whether a match returned
                                // early or the loop ran out.
                                metadatas.release()
                                return
                            }

                        }
                        metadatas.release()
                        // Runs only when no valid, untrashed entry matched, including when the
                        // query returned nothing.
                        createFileInAppFolder()
                    }


                })
                .addOnFailureListener(object: OnFailureListener{
                    override fun onFailure(e: Exception) {
                        Log.e(TAG, "Error retrieving files", e)
                        showMessage("fail")
                    }
                })
    }

    private fun getAppFolder(){
        showMessage("getAppFolder")
        // Uses the Drive root folder as parent, not the app data folder whose scope signIn
        // requests.
        val appFolderTask = driveResourceClient!!.rootFolder
        Tasks.whenAll(appFolderTask).continueWithTask(object: Continuation<Void, Task<DriveFolder>>{
            override fun then(task: Task<Void>): Task<DriveFolder> {
                showMessage("get file list")
                // Sets the shared parent before getAppFile, which depends on it; the task returned
                // below has no listeners attached.
                parent = appFolderTask.result
                getAppFile()
                return appFolderTask
            }
        })
    }

    /**
     * The activity calls this with the sign-in result intent; isSuccessful is checked at once,
     * treating the returned task as already complete, and a failure only logs, so no callback
     * fires.
     */
    fun onResult(intent: Intent){
        val getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(intent)
        if (getAccountTask.isSuccessful) {
            initializeDriveClient(getAccountTask.result)
            getAppFolder()
        } else {
            Log.e(TAG, "Sign-in failed.")
        }
    }


}
