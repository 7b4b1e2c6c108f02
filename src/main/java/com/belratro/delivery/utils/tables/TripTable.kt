/*
 * Describes the Trip table, with number, date, status, retrieved and url columns; it keeps the
 * interface default DDL, so _id alone is the primary key.
 */
package com.belratro.delivery.utils.tables

class TripTable : TableInterface {
    override val TABLE_NAME: String = "Trip"
    val COLUMN_NAME_NUMBER: String = "number"
    val COLUMN_NAME_DATE: String = "date"
    val COLUMN_NAME_STATUS: String = "status"
    val COLUMN_NAME_RETRIEVED: String = "retrieved"
    val COLUMN_NAME_URL: String = "url"

    /**
     * date is declared TEXT and retrieved is declared LONG, and each type string is copied into
     * the DDL unchanged.
     */
    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf(
        Pair(COLUMN_NAME_NUMBER, "INTEGER"),
        Pair(COLUMN_NAME_DATE, "TEXT"),
        Pair(COLUMN_NAME_STATUS, "TEXT"),
        Pair(COLUMN_NAME_RETRIEVED, "LONG"),
        Pair(COLUMN_NAME_URL, "TEXT"),
    )
}
