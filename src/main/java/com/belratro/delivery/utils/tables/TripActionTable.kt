/*
 * Describes the TripAction table, which holds trip, order action and task ids as TEXT plus integer
 * position and completed columns; its DDL is the interface default, keyed by _id.
 */
package com.belratro.delivery.utils.tables

class TripActionTable : TableInterface {
    override val TABLE_NAME: String = "TripAction"
    val COLUMN_NAME_TRIP_ID: String = "trip_id"
    val COLUMN_NAME_TYPE: String = "type"
    val COLUMN_NAME_ORDER_ACTION_ID: String = "order_action_id"
    val COLUMN_NAME_TASK_ID: String = "task_id"
    val COLUMN_NAME_POSITION: String = "position"
    val COLUMN_NAME_COMPLETED: String = "completed"

    /**
     * No REFERENCES clauses are generated, so the database does not check these id columns against
     * other tables.
     */
    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf(
        Pair(COLUMN_NAME_TRIP_ID, "TEXT"),
        Pair(COLUMN_NAME_TYPE, "TEXT"),
        Pair(COLUMN_NAME_ORDER_ACTION_ID, "TEXT"),
        Pair(COLUMN_NAME_TASK_ID, "TEXT"),
        Pair(COLUMN_NAME_POSITION, "INTEGER"),
        Pair(COLUMN_NAME_COMPLETED, "INTEGER")
    )
}
