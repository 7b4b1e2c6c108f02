/*
 * Describes the OrderLine table and overrides its create statement to give it a two-column primary
 * key.
 */
package com.belratro.delivery.utils.tables

import android.provider.BaseColumns

class OrderLineTable : TableInterface {
    override val TABLE_NAME: String
        get() = "OrderLine"

    val COLUMN_NAME_QUANTITY = "quantity"
    val COLUMN_NAME_ORDER_ACTION_ID = "order_action_id"
    val COLUMN_NAME_URL = "url"

    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>(
        Pair(COLUMN_NAME_QUANTITY, "REAL"),
        Pair(COLUMN_NAME_ORDER_ACTION_ID, "TEXT"),
        Pair(COLUMN_NAME_URL, "TEXT"),
    )

    /**
     * Must stay after COLUMNS, which it reads during initialization. It yields CREATE TABLE
     * OrderLine (_id TEXT,quantity REAL,order_action_id TEXT,url TEXT,PRIMARY KEY (_id,
     * order_action_id)), so one _id may repeat under different order action ids.
     */
    override val CREATE_TABLE = "CREATE TABLE $TABLE_NAME (" +
            BaseColumns._ID + " TEXT," +
            COLUMNS.map {
                "${it.first} ${it.second}"
            }.joinToString(",") +
            ",PRIMARY KEY (" + BaseColumns._ID + ", " + COLUMN_NAME_ORDER_ACTION_ID + ")" +
            ")"
}
