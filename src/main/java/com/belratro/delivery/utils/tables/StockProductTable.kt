/*
 * Describes the StockProduct table, which holds a name and a REAL quantity; its DDL comes from the
 * interface default, with _id as the only key.
 */
package com.belratro.delivery.utils.tables

class StockProductTable : TableInterface {
    override val TABLE_NAME: String = "StockProduct"
    val COLUMN_NAME_NAME: String = "name"
    val COLUMN_NAME_QUANTITY: String = "quantity"

    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf(
        Pair(COLUMN_NAME_NAME, "TEXT"),
        Pair(COLUMN_NAME_QUANTITY, "REAL"),
    )
}
