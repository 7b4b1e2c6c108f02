/*
 * Owns the app's SQLite database through SQLiteOpenHelper and a fixed list of table definitions.
 * It offers thin insert, update, delete, query and clear wrappers that each take a table object
 * and use its TABLE_NAME. Creation runs each table's CREATE_TABLE in list order, and any version
 * change, up or down, runs every DELETE_TABLE and then onCreate. Selections are raw SQL strings
 * built by callers, and readDBTable returns an open Cursor that the caller closes.
 */
package com.belratro.delivery.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.belratro.delivery.utils.tables.AddressTable
import com.belratro.delivery.utils.tables.AttributeTable
import com.belratro.delivery.utils.tables.OrderActionTable
import com.belratro.delivery.utils.tables.OrderLineTable
import com.belratro.delivery.utils.tables.ShippingUnitTable
import com.belratro.delivery.utils.tables.StatusCodeTable
import com.belratro.delivery.utils.tables.StockProductTable
import com.belratro.delivery.utils.tables.TableInterface
import com.belratro.delivery.utils.tables.TaskTable
import com.belratro.delivery.utils.tables.TripActionTable
import com.belratro.delivery.utils.tables.TripEventTable
import com.belratro.delivery.utils.tables.TripTable

class DbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * This order is the order in which CREATE_TABLE, DELETE_TABLE and the clearDB deletes run.
     */
    private val tables: Array<TableInterface> = arrayOf(
        TripTable(),
        TripActionTable(),
        OrderActionTable(),
        TaskTable(),
        OrderLineTable(),
        ShippingUnitTable(),
        AddressTable(),
        StockProductTable(),
        StatusCodeTable(),
        AttributeTable(),
        TripEventTable(),
    )
    fun getTables(): Array<TableInterface> = tables

    override fun onCreate(db: SQLiteDatabase) {
        for (table in tables) db.execSQL(table.CREATE_TABLE)
    }

    /**
     * Rebuilds the whole schema instead of migrating table by table, whatever the old and new
     * versions are.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        for (table in tables) db.execSQL(table.DELETE_TABLE)
        onCreate(db)
    }

    /**
     * Sends downgrades down the same rebuild path; SQLiteOpenHelper's default onDowngrade throws
     * instead.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    fun insertIntoDBTable(table: TableInterface, values: ContentValues) {
        val db = writableDatabase
        // The row id that insert returns, which is -1 on failure, is not passed back to the
        // caller.
        db?.insert(table.TABLE_NAME, null, values)
    }

    fun updateDBTable(table: TableInterface, selection: String, values: ContentValues) {
        val db = writableDatabase
        // No selection arguments are passed, so any values in the selection must already be
        // written into the string. The same holds for delete below.
        db.update(table.TABLE_NAME, values, selection, null)
    }

    fun deleteFromDBTable(table: TableInterface, selection: String) {
        val db = writableDatabase
        db.delete(table.TABLE_NAME, selection, null)
    }

    /**
     * Grouping and having are always null. The returned cursor stays open until the caller closes
     * it.
     */
    fun readDBTable(table: TableInterface, projection: Array<String>, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val db = readableDatabase
        return db.query(
            table.TABLE_NAME,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        )
    }

    /**
     * Removes the rows of every listed table but keeps the tables themselves.
     */
    fun clearDB() {
        val db = writableDatabase
        for (table in tables) {
            db.execSQL("delete from " + table.TABLE_NAME)
        }
    }

    fun clearSingleDB(table: TableInterface) {
        val db = writableDatabase
        db.execSQL("delete from " + table.TABLE_NAME)
    }

    companion object {
        /**
         * When this differs from the stored version, SQLiteOpenHelper calls onUpgrade or
         * onDowngrade on the next open, and both recreate all tables.
         */
        const val DATABASE_VERSION = 82
        const val DATABASE_NAME = "belratro.db"
    }
}
