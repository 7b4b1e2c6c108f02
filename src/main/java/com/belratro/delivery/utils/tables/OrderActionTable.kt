/*
 * Describes the OrderAction table: its name and five columns, listed in COLUMNS as name and SQL
 * type pairs.
 */
package com.belratro.delivery.utils.tables

class OrderActionTable : TableInterface {
    override val TABLE_NAME: String
        get() = "OrderAction"

    val COLUMN_NAME_TYPE = "type"
    val COLUMN_NAME_ORDER_NUMBER = "order_number"
    val COLUMN_NAME_ORDER_CLIENT_CODE = "order_client_code"
    val COLUMN_NAME_ORDER_REFERENCE = "order_reference"
    val COLUMN_NAME_URL = "url"

    /**
     * order_number is the only INTEGER column, the rest are TEXT; the constants must stay above
     * this list, since initializers run in declaration order.
     */
    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>(
        Pair(COLUMN_NAME_TYPE, "TEXT"),
        Pair(COLUMN_NAME_ORDER_NUMBER, "INTEGER"),
        Pair(COLUMN_NAME_ORDER_CLIENT_CODE, "TEXT"),
        Pair(COLUMN_NAME_ORDER_REFERENCE, "TEXT"),
        Pair(COLUMN_NAME_URL, "TEXT"),
    )
}
