/*
 * Keeps the list of OTP accounts in the SQLite "accounts" table and mirrors it to backup targets.
 * Each public change (insert, delete, edit) writes the table and then calls allSync, which on a
 * background thread rebuilds the JSON text of the table and passes it to Dropbox, a data.txt file
 * in app external storage, or Google Drive, as enabled in shared preferences. The getJson...Sync
 * methods read those backups back as a JSONArray, and the restore methods write entries into the
 * table without triggering a sync. The JSON text is cached in jsonOtpList and rebuilt only when
 * empty or asked for.
 */
package dev.cat.coffee.authenticator

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.preference.PreferenceManager

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class OTPManager(var context: Context, private val db: SQLiteDatabase) {
    private var sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Cached JSON array text of all accounts; empty until getJsonOtpList first runs.
     */
    private var jsonOtpList = ""

    /**
     * Writes one row without syncing, so the restore methods can add many rows and skip a sync per
     * row; returns the row id from SQLiteDatabase.insert, which is -1 on failure.
     */
    private fun insertDb (secret: String, issuer: String, email: String) : Long{
        val values = ContentValues().apply {
            put("secret", secret)
            put("issuer", issuer)
            put("email", email)
        }
        return db.insert("accounts", null, values)
    }

    fun insert (secret: String, issuer: String, email: String) : Long {
        val result = insertDb(secret, issuer, email)
        allSync()
        return result
    }

    /**
     * Builds one OR clause from the ids, e.g. {3, 5} gives "_id = 3 or _id = 5" once the last four
     * characters, the trailing " or ", are cut off.
     */
    fun delete (ids: Set<Int>) {
        var where = ""
        for (i in ids) {
            where += "_id = $i or "
        }
        where = where.substring(0, where.length - 4)
        db.delete("accounts", where, null)
        allSync()
    }

    fun edit (id: Int, issuer: String, email: String) {
        val values = ContentValues().apply {
            put("issuer", issuer)
            put("email", email)
        }
        db.update("accounts", values,"_id = $id", null)
        allSync()
    }

    /**
     * Returns issuer and email only when exactly one id is given, which fits editing a single
     * selected account; any other count gives two empty strings.
     */
    fun getAccount (ids: Set<Int>) : Array<String> {
        if (ids.size == 1) {
            val cursor: Cursor = db.query("accounts", arrayOf("issuer", "email"),
                "_id = ${ids.elementAt(0)}", null, null, null, null)
            cursor.moveToFirst()
            val result = arrayOf(cursor.getString(0), cursor.getString(1))
            cursor.close()
            return result
        }
        return arrayOf("","")
    }

    /**
     * Each row becomes an object with secret, issuer and email, in _id order; _id itself is not
     * written, so restoring assigns new ids. An empty table yields "[]", which is not empty text
     * and so stays cached.
     */
    fun getJsonOtpList (requery: Boolean = false) : String {
        if (jsonOtpList.isEmpty() || requery) {
            val cursor: Cursor = db.query("accounts", arrayOf("_id", "secret", "issuer", "email"),
                null, null, null, null, "_id asc")
            // Places the cursor before the first row so the first moveToNext lands on row one.
            cursor.moveToPosition(-1)
            val jsonArray = JSONArray()
            while (cursor.moveToNext()){
                val obj = JSONObject()
                obj.put("secret", cursor.getString(1))
                obj.put("issuer", cursor.getString(2))
                obj.put("email", cursor.getString(3))
                jsonArray.put(obj)
            }
            cursor.close()
            jsonOtpList = jsonArray.toString()
        }
        return jsonOtpList
    }

    /**
     * Uses the stored token, or an empty string when none is stored, and always requeries so the
     * file holds the table as it is now.
     */
    fun dropboxSync () {
        val manager = DropboxManager(context)
        manager.initDbxClient((sharedPreferences.getString("dropboxAccessToken", "").toString()))
        //Write to temp file
        try {
            // The JSON is written and the writer closed before the file is handed on, so the full
            // content is on disk when writeToDropbox reads it.
            val tmpFile = File.createTempFile(context.applicationContext.packageName + ".tmp",
                null, context.applicationContext.cacheDir)
            val bw = BufferedWriter(FileWriter(tmpFile))
            bw.write(getJsonOtpList(true))
            bw.close()
            manager.writeToDropbox(tmpFile, "/data.txt")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun gDriveSync () {
        val gDriveManager = GDriveManager(context, getJsonOtpList(true), true)
        gDriveManager.startSync()
    }

    /**
     * Writes to the same "OTP Authenticator/data.txt" path that getJsonLocalStorageSync reads,
     * creating the folder and file when missing and overwriting any old content.
     */
    fun localStorageSync () {
        try {
            val myDir = File(context.getExternalFilesDir(null), "OTP Authenticator")
            if (!myDir.exists())
                myDir.mkdirs()
            val file = File(myDir,"data.txt")
            if (!file.exists())
                file.createNewFile()
            val osw = OutputStreamWriter(FileOutputStream(file))
            osw.write(getJsonOtpList(true))
            osw.flush()
            osw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on a new thread so database callers do not wait on file or network work. Nothing
     * happens unless autoSync is true; Dropbox needs only the token key to exist, while local
     * storage and Drive need their keys present and set to true.
     */
    private fun allSync() {
        Thread {
            if (sharedPreferences.getBoolean("autoSync", false)) {
                if (sharedPreferences.contains("dropboxAccessToken"))
                    dropboxSync()
                if (sharedPreferences.contains("localStorage"))
                    if (sharedPreferences.getBoolean("localStorage", false))
                        localStorageSync()
                if (sharedPreferences.contains("gDrive"))
                    if (sharedPreferences.getBoolean("gDrive", false))
                        gDriveSync()
            }
        }.start()
    }

    /**
     * Missing folder or file gives an empty array, and text that does not parse as a JSON array
     * also gives an empty array.
     */
    fun getJsonLocalStorageSync () : JSONArray {
        val location = File(context.getExternalFilesDir(null), "OTP Authenticator")
        if (location.exists()) {
            val txtFile = File(location, "data.txt")
            if (txtFile.exists()) {
                val input = FileInputStream(txtFile)
                val json : String = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
                try {
                    return JSONArray(json)
                } catch (e: Exception) {
                    return JSONArray("[]")
                }
            }
        }
        return JSONArray()
    }

    fun getJsonDropboxSync () : JSONArray {
        val manager = DropboxManager(context)
        manager.initDbxClient((sharedPreferences.getString("dropboxAccessToken", "").toString()))
        val tmp = File.createTempFile(context.applicationContext.packageName + ".tmp",
            null, context.applicationContext.cacheDir)
        // Passes the remote "/data.txt" path and the temp file to writeToStorage, then reads
        // whatever that file holds.
        manager.writeToStorage("/data.txt", tmp, false)
        if (tmp.exists()) {
            val input = FileInputStream(tmp)
            val json : String = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
            println("dropbox data length " + json.length)
            try {
                return JSONArray(json)
            } catch (e: Exception) {
                return JSONArray("[]")
            }
        }
        return JSONArray()
    }

    /**
     * Each element must be an object with secret, issuer and email; org.json getString throws
     * JSONException when a key is absent, stopping the loop after the rows already inserted.
     */
    fun restoreFromJson (json: JSONArray) {
        for (i in 0..json.length()-1) {
            insertDb(json.getJSONObject(i).getString("secret"), json.getJSONObject(i).getString("issuer"),
                json.getJSONObject(i).getString("email"))
        }
    }

    /**
     * Inserts rows only, so the list's ids are not kept and no sync runs.
     */
    fun restoreFromOTPArray (array: ArrayList<OTPObject>) {
        for(i in array) {
            insertDb(i.secret, i.issuer, i.email)
        }
    }

    fun restoreFromOTPObject (otpObject: OTPObject) {
        insertDb(otpObject.secret, otpObject.issuer, otpObject.email)
    }


}
