/*
 * Describes the Task table, which holds a description and a code and uses the interface default
 * DDL keyed by _id alone.
 */
package com.belratro.delivery.utils.tables

class TaskTable : TableInterface {
    override val TABLE_NAME: String = "Task"
    val COLUMN_NAME_DESCRIPTION: String = "description"
    val COLUMN_NAME_CODE: String = "code"

    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf(
        Pair(COLUMN_NAME_DESCRIPTION, "TEXT"),
        Pair(COLUMN_NAME_CODE, "TEXT"),
    )
}
