/*
 * Keeps a local SQLite store with two tables: one for a user's profile row and one for an id/state
 * pair. The SQL and column names come from LocalUser and StaticValue. One helper is shared through
 * getHelper, and every read or write uses the companion's db_writableDatabase, which most methods
 * open on first use and which addStatic and addUserState always reopen. Reads collect every
 * matching row into a list, return only the first, and turn a stored "1" into true. Any version
 * bump drops both tables and recreates them, so saved rows are lost.
 */
package com.norsaria.hessati.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseHelper(val context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object {
        /**
         * Holds the first helper built. Later getHelper calls reuse it and ignore their own
         * context argument.
         */
        private var instance: DatabaseHelper? = null
        /**
         * Shared by every method and open to outside code. It is filled lazily from
         * writableDatabase, so the first call that touches it opens or creates the database file.
         */
        var db_writableDatabase: SQLiteDatabase? = null

        /**
         * Raising this value makes onUpgrade run on existing installs, which wipes both tables.
         */
        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "hessati_db"

        /**
         * Synchronized so that two threads cannot both see a null instance and build two helpers.
         */
        @Synchronized
        fun getHelper(context: Context): DatabaseHelper {
            if (instance == null)
                instance = DatabaseHelper(context)
            return instance!!
        }
    }


    override fun onCreate(db: SQLiteDatabase) {
        Log.i("hessati", "db created")
        db.execSQL(LocalUser.CREATE_TABLE)
        db.execSQL(StaticValue.CREATE_TABLE)
    }

    /**
     * Neither oldVersion nor newVersion is checked. Both tables are dropped before onCreate runs
     * again, so any upgrade discards the stored user and state rows.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.i("hessati", "db upgrade")
        // Drop older table if exist
        db.execSQL("DROP TABLE IF EXISTS " + LocalUser.TABLE_NAME)
        db.execSQL("DROP TABLE IF EXISTS " + StaticValue.TABLE_NAME)
        // Create tables again
        onCreate(db)
    }

    /**
     * Returns the first row of the StaticValue table, or null when the table is empty, the
     * database is unavailable, or the first row fails to parse.
     */
    fun getStatic(): StaticValue? {
        val staticArray = ArrayList<StaticValue>()
        if (db_writableDatabase == null) db_writableDatabase = this.writableDatabase
        val selectQuery: String =
            "SELECT  * FROM " + StaticValue.TABLE_NAME + " "
        var cursor: Cursor? = null
        val db: SQLiteDatabase? =
            db_writableDatabase
        if (db == null) return null
        cursor = db.rawQuery(selectQuery, null)
        if (cursor != null) {
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val staticValue: StaticValue = StaticValue()
                        // The columns are looked up with LocalUser's names, so the StaticValue
                        // table must have columns named LocalUser.c_id and LocalUser.c_state.
                        staticValue.id = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_id
                            )
                        )
                        // State is true only when the stored text is exactly "1". Values such as
                        // "0", "true" or null all give false.
                        staticValue.state = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_state
                            )
                        ) == "1"
                        staticArray.add(staticValue)
                    } while (cursor!!.moveToNext())
                }
                // Asks SQLite to free memory it does not need. This is reached only when every row
                // was read without an exception.
                SQLiteDatabase.releaseMemory()
            } catch (e: Throwable) {
                try {
                    Log.e("cursor errors : ", e.message.toString())
                } catch (e: Throwable) {

                }
            } finally {
                // The cursor is closed on both the normal path and the error path.
                cursor!!.close()
            }
        }
        return staticArray.firstOrNull()
    }

    /**
     * This inserts and never replaces. Repeated calls add more rows, but getStatic returns only
     * the first, so call deleteStatic first to change the stored value. A failed insert is
     * ignored.
     */
    fun addStatic(id: String,state: String) {
        db_writableDatabase = this.writableDatabase

        val values: ContentValues = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_state, state)
        db_writableDatabase?.insert(StaticValue.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Updates the LocalUser table, not the StaticValue table, matching rows by id. If no row has
     * this id, nothing changes and no row is created. The id column is rewritten with its own
     * value.
     */
    fun updateUserState(id: String,state: String) {
        if (db_writableDatabase == null) db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_state, state)

        db_writableDatabase?.update(
            LocalUser.TABLE_NAME,
            values,
            LocalUser.c_id + " = ?",
            arrayOf(id)
        )
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Removes every row from the StaticValue table, after which getStatic returns null.
     */
    fun deleteStatic() {
        if (db_writableDatabase == null) db_writableDatabase = this.writableDatabase
        db_writableDatabase?.execSQL("delete from " + StaticValue.TABLE_NAME)
        SQLiteDatabase.releaseMemory()
    }


    /**
     * The id is passed as a bound argument, not built into the SQL text.
     */
    fun getUserState(id: String): Boolean {
        val userArray = ArrayList<LocalUser>()
        if (db_writableDatabase == null) db_writableDatabase = this.writableDatabase
        val selectQuery: String =
                "SELECT  * FROM " + LocalUser.TABLE_NAME + " WHERE " + LocalUser.c_id + " = ? "
        var cursor: Cursor? = null
        val db: SQLiteDatabase? =
                db_writableDatabase
        if (db == null) return false
        cursor = db.rawQuery(selectQuery, arrayOf(id))
        if (cursor != null) {
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val user = LocalUser()
                        user.id = cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_id
                                )
                        )
                        user.state = cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_state
                                )
                        ) == "1"

                        userArray.add(user)
                    } while (cursor!!.moveToNext())
                }
                SQLiteDatabase.releaseMemory()
            } catch (e: Throwable) {
                try {
                    Log.e("cursor errors : ", e.message.toString())
                } catch (e: Throwable) {

                }
            } finally {
                cursor!!.close()
            }
        }

        // A state of "1" gives true. A state of "0", no matching row, or an error gives false,
        // because null == true is false.
        return userArray.firstOrNull()?.state == true

    }

    /**
     * Builds the full user from the first row of the LocalUser table. It returns null when the
     * table is empty or when that row throws during parsing.
     */
    fun getLocalUser(): LocalUser? {
        val userArray = ArrayList<LocalUser>()
        if (db_writableDatabase == null) db_writableDatabase = this.writableDatabase
        val selectQuery: String =
                "SELECT  * FROM " + LocalUser.TABLE_NAME + " "
        var cursor: Cursor? = null
        val db: SQLiteDatabase? =
                db_writableDatabase
        if (db == null) return null
        cursor = db.rawQuery(selectQuery, null)
        if (cursor != null) {
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val user = LocalUser()
                        user.id = cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_id
                                )
                        )
                        user.state = cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_state
                                )
                        ) == "1"
                        // A null coordinate becomes 0.0. For example, a row written by
                        // addUserState before any location is saved reads as 0.0, 0.0 if the
                        // column holds null. Non-numeric text throws NumberFormatException, which
                        // the catch below swallows, dropping the row.
                        user.latLocation = (cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_lat
                                )
                        )?:"0.0").toDouble()
                        user.longLocation = (cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_long
                                )
                        )?:"0.0").toDouble()
                        // The remaining fields are copied as raw strings and can be null when
                        // their columns are null.
                        user.token = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_token
                            )
                        )
                        user.type = cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_type
                                )
                        )
                        user.options = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_options
                            )
                        )
                        user.lang = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_lang
                            )
                        )
                        user.image = cursor!!.getString(
                                cursor!!.getColumnIndex(
                                        LocalUser.c_image
                                )
                        )
                        user.phone = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_phone
                            )
                        )
                        user.email = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_email
                            )
                        )
                        user.name = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_name
                            )
                        )
                        user.gender = cursor!!.getString(
                            cursor!!.getColumnIndex(
                                LocalUser.c_gender
                            )
                        )
                        userArray.add(user)
                    } while (cursor!!.moveToNext())
                }
                SQLiteDatabase.releaseMemory()
            } catch (e: Throwable) {
                try {
                    Log.e("cursor errors : ", e.message.toString())
                } catch (e: Throwable) {

                }
            } finally {
                cursor!!.close()
            }
        }
        return userArray.firstOrNull()
    }

    /**
     * Inserts a complete user row without coordinates; addChangeUserLocation sets those later.
     * Like addStatic, this appends rather than replaces, so call deleteUserState before storing a
     * different user.
     */
    fun addUserState(id: String,state: String,
                     token: String,
                     type: String,
                     options: String,
                     lang: String,
                     image: String,
                     phone: String,
                     email: String,
                     name: String,
                     gender: String
    ) {
        db_writableDatabase = this.writableDatabase

        val values: ContentValues = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_state, state)
        values.put(LocalUser.c_token, token)
        values.put(LocalUser.c_type, type)
        values.put(LocalUser.c_options, options)
        values.put(LocalUser.c_lang, lang)
        values.put(LocalUser.c_image, image)
        values.put(LocalUser.c_phone, phone)
        values.put(LocalUser.c_email, email)
        values.put(LocalUser.c_name, name)
        values.put(LocalUser.c_gender, gender)
        db_writableDatabase?.insert(LocalUser.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    fun addChangeUserLocation(id:String?,latLocation: Double, longLocation: Double) {
        if (db_writableDatabase == null) db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_lat, latLocation.toString())
        values.put(LocalUser.c_long, longLocation.toString())
        db_writableDatabase?.update(
            LocalUser.TABLE_NAME,
            values,
            LocalUser.c_id + " = ?",
            arrayOf(id)
        )
        SQLiteDatabase.releaseMemory()
    }

    /**
     * A null where clause deletes every row, after which getLocalUser returns null and
     * getUserState returns false.
     */
    fun deleteUserState() {
        if (db_writableDatabase == null) db_writableDatabase = this.writableDatabase
        db_writableDatabase?.delete(LocalUser.TABLE_NAME, null, null)
        SQLiteDatabase.releaseMemory()
    }

}
