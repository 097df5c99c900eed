/*
 * Describes a record holding only an id and a nullable state flag, and builds its two-column
 * SQLite table from the column-name constants.
 */
package com.norsaria.hessati.db

import java.util.UUID

class StaticValue(
        var id: String = UUID.randomUUID().toString(),
        var state: Boolean? = false
) {
    companion object {
        val TABLE_NAME = "static_table"
        val c_id = "id"
        val c_state = "state"

        val CREATE_TABLE = ("CREATE TABLE "
                + TABLE_NAME + "("
                + c_id + " TEXT PRIMARY KEY,"
                + c_state + " TEXT"
                + ")")

    }

}
