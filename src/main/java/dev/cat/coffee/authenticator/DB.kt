/*
 * Opens accounts.db, creating on first use one accounts table with an autoincrement _id and text
 * columns secret, issuer and email. The upgrade hook does nothing.
 */
package dev.cat.coffee.authenticator

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DB(context: Context) : SQLiteOpenHelper(context, "accounts.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table accounts (_id integer primary key autoincrement, secret text, issuer text, email text)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }
}
