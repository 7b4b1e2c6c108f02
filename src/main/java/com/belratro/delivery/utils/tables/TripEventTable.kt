/*
 * Describes the TripEvent table, with REAL latitude and longitude, an INTEGER created_at, a
 * trip_action_id and a type, created through the interface default DDL keyed by _id.
 */
package com.belratro.delivery.utils.tables

class TripEventTable : TableInterface {
    override val TABLE_NAME: String = "TripEvent"
    val COLUMN_NAME_LATITUDE: String = "latitude"
    val COLUMN_NAME_LONGITUDE: String = "longitude"
    val COLUMN_NAME_CREATED_AT: String = "created_at"
    val COLUMN_NAME_TRIP_ACTION_ID: String = "trip_action_id"
    val COLUMN_NAME_TYPE: String = "type"

    /**
     * The generated DDL puts no foreign-key constraint on trip_action_id.
     */
    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf(
        Pair(COLUMN_NAME_LATITUDE, "REAL"),
        Pair(COLUMN_NAME_LONGITUDE, "REAL"),
        Pair(COLUMN_NAME_CREATED_AT, "INTEGER"),
        Pair(COLUMN_NAME_TRIP_ACTION_ID, "TEXT"),
        Pair(COLUMN_NAME_TYPE, "TEXT")
    )
}
