/*
 * Describes the Attribute table: its name and three TEXT columns, an order action id, a code and a
 * value, listed in COLUMNS as name and SQL type pairs.
 */
package com.belratro.delivery.utils.tables

class AttributeTable : TableInterface {
    override val TABLE_NAME: String
        get() = "Attribute"

    val COLUMN_NAME_ORDER_ACTION_ID = "order_action_id"
    val COLUMN_NAME_CODE = "code"
    val COLUMN_NAME_VALUE = "value"

    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>(
        Pair(COLUMN_NAME_ORDER_ACTION_ID, "TEXT"),
        Pair(COLUMN_NAME_CODE, "TEXT"),
        Pair(COLUMN_NAME_VALUE, "TEXT"),
    )
}
