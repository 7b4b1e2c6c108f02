/*
 * Describes the ShippingUnit table: it names thirteen typed columns and builds a CREATE TABLE
 * statement whose primary key spans _id together with the order action and order line ids,
 * replacing the interface default.
 */
package com.belratro.delivery.utils.tables

class ShippingUnitTable : TableInterface {
    override val TABLE_NAME: String = "ShippingUnit"
    val COLUMN_NAME_ORDER_ACTION_ID: String = "order_action_id"
    val COLUMN_NAME_ORDER_LINE_ID: String = "order_line_id"
    val COLUMN_NAME_CODE: String = "code"
    val COLUMN_NAME_TYPE_CODE: String = "type_code"
    val COLUMN_NAME_STATUS: String = "status"
    val COLUMN_NAME_WEIGHT: String = "weight"
    val COLUMN_NAME_LENGTH: String = "length"
    val COLUMN_NAME_HEIGHT: String = "height"
    val COLUMN_NAME_WIDTH: String = "width"
    val COLUMN_NAME_LENGTH_UNIT: String = "length_unit"
    val COLUMN_NAME_WEIGHT_UNIT: String = "weight_unit"
    val COLUMN_NAME_SCANNED: String = "scanned"
    val COLUMN_NAME_URL: String = "url"

    /**
     * Pair order sets the column order in the generated DDL, and each pair is a column name
     * followed by its SQL type.
     */
    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf(
        Pair(COLUMN_NAME_ORDER_ACTION_ID, "TEXT"),
        Pair(COLUMN_NAME_ORDER_LINE_ID, "TEXT"),
        Pair(COLUMN_NAME_CODE, "TEXT"),
        Pair(COLUMN_NAME_TYPE_CODE, "TEXT"),
        Pair(COLUMN_NAME_STATUS, "TEXT"),
        Pair(COLUMN_NAME_WEIGHT, "REAL"),
        Pair(COLUMN_NAME_LENGTH, "REAL"),
        Pair(COLUMN_NAME_HEIGHT, "REAL"),
        Pair(COLUMN_NAME_WIDTH, "REAL"),
        Pair(COLUMN_NAME_LENGTH_UNIT, "TEXT"),
        Pair(COLUMN_NAME_WEIGHT_UNIT, "TEXT"),
        Pair(COLUMN_NAME_SCANNED, "INTEGER"),
        Pair(COLUMN_NAME_URL, "TEXT"),
    )

    /**
     * This is computed once during construction, so it must stay below COLUMNS, which would still
     * be null here otherwise; because the key is composite, the same _id can appear in two rows
     * whose order_line_id differs.
     */
    override val CREATE_TABLE: String = "CREATE TABLE " + TABLE_NAME + " (_id TEXT," +
            COLUMNS.joinToString(",") { it.first + " " + it.second } + ",PRIMARY KEY (_id, " +
            "$COLUMN_NAME_ORDER_ACTION_ID,  " +
            "$COLUMN_NAME_ORDER_LINE_ID" +
            "))"

}
