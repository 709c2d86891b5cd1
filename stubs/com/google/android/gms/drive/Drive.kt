// Stand-in for Google Play services' Drive client (play-services-drive is not served): the calls GDriveManager makes,
// keeping the app's Drive files in a local folder (files/gdrive of the app) and answering through play-services-tasks.
package com.google.android.gms.drive

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.drive.query.Query
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

object Drive {
    @JvmField val SCOPE_FILE = Scope("https://www.googleapis.com/auth/drive.file")
    @JvmField val SCOPE_APPFOLDER = Scope("https://www.googleapis.com/auth/drive.appdata")

    @JvmStatic fun getDriveClient(context: Context, account: GoogleSignInAccount) = DriveClient()

    @JvmStatic fun getDriveResourceClient(context: Context, account: GoogleSignInAccount) =
        DriveResourceClient(File(context.filesDir, "gdrive"))
}

class DriveClient

class DriveId(internal val file: File) {
    fun encodeToString() = "DriveId:" + file.name
    fun asDriveFile() = DriveFile(this)
}

class DriveFile(val driveId: DriveId) {
    companion object {
        const val MODE_READ_ONLY = 268435456
        const val MODE_WRITE_ONLY = 536870912
    }
}

class DriveFolder(internal val dir: File)

class DriveContents(internal val file: File?) {
    internal val buffer = ByteArrayOutputStream()
    val outputStream: OutputStream get() = buffer
    val inputStream: InputStream by lazy { FileInputStream(file) }
}

class Metadata(file: File) {
    val driveId = DriveId(file)
    val title: String = file.name
    val isDataValid = true
    val isTrashed = false
}

class MetadataBuffer(list: List<Metadata>) : Iterable<Metadata> by list {
    /**
     * release() does nothing here, whereas Play services frees the buffer's data so it can't be
     * read afterwards.
     */
    fun release() {}
}

class MetadataChangeSet(internal val title: String) {
    class Builder {
        private var title = ""
        fun setTitle(title: String) = apply { this.title = title }
        /**
         * The MIME type and the starred flag are dropped here, whereas Drive stores both in the
         * file's metadata.
         */
        fun setMimeType(mimeType: String) = this
        fun setStarred(starred: Boolean) = this
        fun build() = MetadataChangeSet(title)
    }
}

class DriveResourceClient(private val root: File) {
    val rootFolder: Task<DriveFolder>
        get() = Tasks.forResult(DriveFolder(root.apply { mkdirs() }))

    fun createContents(): Task<DriveContents> = Tasks.forResult(DriveContents(null))

    fun createFile(parent: DriveFolder, changeSet: MetadataChangeSet, contents: DriveContents): Task<DriveFile> {
        val file = File(parent.dir, changeSet.title)
        file.writeBytes(contents.buffer.toByteArray())
        return Tasks.forResult(DriveFile(DriveId(file)))
    }

    fun openFile(file: DriveFile, mode: Int): Task<DriveContents> = Tasks.forResult(DriveContents(file.driveId.file))

    fun commitContents(contents: DriveContents, changeSet: MetadataChangeSet?): Task<Void> {
        contents.file!!.writeBytes(contents.buffer.toByteArray())
        return Tasks.forResult(null)
    }

    fun discardContents(contents: DriveContents): Task<Void> {
        contents.inputStream.close()
        return Tasks.forResult(null)
    }

    fun queryChildren(folder: DriveFolder, query: Query): Task<MetadataBuffer> =
        Tasks.forResult(MetadataBuffer(folder.dir.listFiles().orEmpty().filter { query.matches(it.name) }.map { Metadata(it) }))
}
