/*
 * Describes the StatusCode table and overrides the interface DDL so that rows are keyed by _id
 * together with resource.
 */
package com.belratro.delivery.utils.tables

class StatusCodeTable : TableInterface {
    override val TABLE_NAME: String = "StatusCode"
    val COLUMN_NAME_CODE: String = "code"
    val COLUMN_NAME_DESCRIPTION: String = "description"
    val COLUMN_NAME_URL: String = "url"
    val COLUMN_NAME_RESOURCE: String = "resource"

    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf(
        Pair(COLUMN_NAME_CODE, "TEXT"),
        Pair(COLUMN_NAME_DESCRIPTION, "TEXT"),
        Pair(COLUMN_NAME_URL, "TEXT"),
        Pair(COLUMN_NAME_RESOURCE, "TEXT"),
    )

    /**
     * An insert that repeats an existing (_id, resource) pair breaks the key, but the same _id may
     * appear again under a different resource.
     */
    override val CREATE_TABLE: String = "CREATE TABLE $TABLE_NAME (_id TEXT," +
            COLUMNS.joinToString(",") { it.first + " " + it.second } + ",PRIMARY KEY (_id, $COLUMN_NAME_RESOURCE))"

}
