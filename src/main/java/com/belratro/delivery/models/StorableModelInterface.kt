package com.belratro.delivery.models

import android.content.ContentValues
import android.database.Cursor

import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.TableInterface

/**
 * Interface that defines what a Storable Model has to implement
 * It also provides most of the common functions so that any
 * class can be stored in the database by overriding almost no
 * functionality.
 */
interface StorableModelInterface {
    /**
     * Reference that has an entry for each column
     * and table that it needs.
     */
    val table: TableInterface


    /**
     * Generic function to return a set of values
     * with each column and value for the COLUMNS
     * that I need to store in the db.
     * @return ContentValues
     */
    fun getContentValues(): ContentValues


    /**
     * Sets values from database as self. Should implement
     * through utility function DbHelper.readDBTable
     */
    fun fromDB(dbHelper: DbHelper)


    /**
     * Generates an array of strings with the list of columns
     * with which it should filter the read query.
     * @return Array<String>
     */
    fun getProjection(): Array<String> {
        // "_id" is always the first projected column, followed by the first element of each
        // table.COLUMNS pair in order.
        val proj = arrayListOf<String>("_id")
        proj.addAll(table.COLUMNS.map { it.first })
        return proj.toTypedArray()
    }


    /**
     * Reference to the where clause to get a single instance
     * of data in the database.
     * @return String
     */
    fun getUniqueWhere(): String {
        // The default key is the _id from getContentValues, inlined between quotes without
        // escaping; models keyed otherwise override this.
        return "_id = '${getContentValues().get("_id")}'"
    }


    /**
     * Runs a readDBTable command by passing the table and projection from the model
     * and the specific where filter from this model.
     *
     * @param dbHelper
     * @return Cursor
     */
    fun getCursor(dbHelper: DbHelper): Cursor {
        // The where clause is passed already built, with no selection arguments.
        return dbHelper.readDBTable(table, getProjection(), getUniqueWhere(), null, null)
    }


    /**
     * Inserts a model into the database. Utility function that passes in
     * the model.table instance and the content values from the function
     *
     * @param dbHelper
     */
    fun insertIntoDB(dbHelper: DbHelper) {
        dbHelper.insertIntoDBTable(table, getContentValues())
    }


    /**
     * Updates a model in the database. Utility function that passes in
     * the model.table instance, the parameters for the where caluse, and the content values from the function
     *
     * @param dbHelper
     */
    fun updateInDB(dbHelper: DbHelper) {
        dbHelper.updateDBTable(table, getUniqueWhere(), getContentValues())
    }


    /**
     * Updates a model in the database. Utility function that passes in
     * the model.table instance, the parameters for the where caluse, and the content values from the function
     * If it finds no index it will assume it's a new record and attempt to create it.
     *
     * @param dbHelper
     */

    fun upsertInDB(dbHelper: DbHelper) {
        // Existence is checked with the same where clause the update uses, so a record is inserted
        // only when no row matches it.
        val cursor = getCursor(dbHelper)
        if (cursor.moveToNext()) {
            // Every row matching getUniqueWhere is updated, not just the first one the cursor saw.
            dbHelper.updateDBTable(table, getUniqueWhere(), getContentValues())
        } else {
            dbHelper.insertIntoDBTable(table, getContentValues())
        }

        // The cursor is closed only after the insert or update returns.
        cursor.close()
    }


    /**
     * Removes a model in the database. Utility function that passes in
     * the model.table instance and the parameters for the where caluse,
     * @param dbHelper
     */
    fun deleteFromDB(dbHelper: DbHelper) {
        dbHelper.deleteFromDBTable(table, getUniqueWhere())
    }
}
