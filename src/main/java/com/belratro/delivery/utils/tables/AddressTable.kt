/*
 * Describes the Address table of the local database: its name and ten columns, each listed in
 * COLUMNS as a pair of column name and SQL type.
 */
package com.belratro.delivery.utils.tables

class AddressTable : TableInterface {
    override val TABLE_NAME: String
        get() = "Address"

    val COLUMN_NAME_ORDER_ACTION_ID = "order_action_id"
    val COLUMN_NAME_ADDRESS_TYPE = "address_type"
    val COLUMN_NAME_NAME = "name"
    val COLUMN_NAME_ADDRESS = "address"
    val COLUMN_NAME_ZIPCODE = "zipcode"
    val COLUMN_NAME_CITY = "city"
    val COLUMN_NAME_REGION = "region"
    val COLUMN_NAME_COUNTRY = "country"
    val COLUMN_NAME_GLN_CODE = "gln_code"
    val COLUMN_NAME_URL = "url"

    /**
     * Every column, zipcode and gln_code included, is TEXT. The constants above must stay declared
     * before this list, since property initializers run top to bottom and would otherwise read
     * null here.
     */
    override val COLUMNS: ArrayList<Pair<String, String>> = arrayListOf<Pair<String, String>>(
        Pair(COLUMN_NAME_ORDER_ACTION_ID, "TEXT"),
        Pair(COLUMN_NAME_ADDRESS_TYPE, "TEXT"),
        Pair(COLUMN_NAME_NAME, "TEXT"),
        Pair(COLUMN_NAME_ADDRESS, "TEXT"),
        Pair(COLUMN_NAME_ZIPCODE, "TEXT"),
        Pair(COLUMN_NAME_CITY, "TEXT"),
        Pair(COLUMN_NAME_REGION, "TEXT"),
        Pair(COLUMN_NAME_COUNTRY, "TEXT"),
        Pair(COLUMN_NAME_GLN_CODE, "TEXT"),
        Pair(COLUMN_NAME_URL, "TEXT"),
    )
}
