/*
 * Holds one user's profile and location in memory and supplies the SQLite schema for storing it in
 * a single table. Each constructor field has a matching column-name constant in the companion
 * object. CREATE_TABLE is assembled from those constants, so renaming a constant also renames the
 * stored column.
 */
package com.norsaria.hessati.db

import java.util.UUID

class LocalUser(
        var id: String = UUID.randomUUID().toString(),
        var state: Boolean? = false,

        var latLocation: Double = 0.0,
        var longLocation: Double = 0.0,
        var token: String = "",
        var type: String = "",
        var image: String = "",
        var phone: String = "",
        var email: String = "",
        var name: String = "",
        var gender: String = "",
        var options: String = "",
        var lang: String = "ar"

) {
    companion object {
        val TABLE_NAME = "user_table"
        val c_id = "id"
        val c_state = "state"

        val c_lat = "lat"
        val c_long = "long"
        val c_token = "c_token"
        val c_image = "c_image"
        val c_phone = "c_phone"
        val c_email = "c_email"
        val c_name = "c_name"
        val c_type = "c_type"
        val c_lang = "c_lang"

        val c_options = "c_options"
        val c_gender = "c_gender"

        /**
         * Every column is declared TEXT, including state and the two coordinates. Because id is
         * the primary key, a plain insert of a second row with an existing id is rejected.
         */
        val CREATE_TABLE = ("CREATE TABLE "
                + TABLE_NAME + "("
                + c_id + " TEXT PRIMARY KEY,"
                + c_state + " TEXT,"
                + c_lat + " TEXT,"
                + c_long + " TEXT,"
                + c_token + " TEXT,"
                + c_image + " TEXT,"
                + c_phone + " TEXT,"
                + c_email + " TEXT,"
                + c_name + " TEXT,"
                + c_gender + " TEXT,"
                + c_type + " TEXT,"
                + c_options + " TEXT,"
                + c_lang + " TEXT"
                + ")")

    }

}
