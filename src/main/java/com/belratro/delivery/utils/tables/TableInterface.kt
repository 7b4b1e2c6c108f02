/*
 * Lets each table class supply a name and typed columns, from which default create and drop
 * statements are built.
 */
package com.belratro.delivery.utils.tables

interface TableInterface {
    val TABLE_NAME: String
    val COLUMNS: ArrayList<Pair<String, String>>

    /**
     * This is rebuilt on every read; for Task it yields CREATE TABLE Task (_id TEXT PRIMARY
     * KEY,description TEXT,code TEXT).
     */
    val CREATE_TABLE: String
        get() = "CREATE TABLE $TABLE_NAME (_id TEXT PRIMARY KEY," +
                COLUMNS.joinToString(",") { it.first + " " + it.second } +
                ")"

    val DELETE_TABLE: String
        get() = "DROP TABLE IF EXISTS $TABLE_NAME"
}
