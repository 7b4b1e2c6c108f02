/*
 * Holds one step of a trip, which points to either an order action or a task, and moves it between
 * JSON, an SQLite table and Android parcels. fromJson builds an instance with its children
 * attached, and the DB methods then write or reload this row before handing the same call to each
 * child that is present. The foreign-key fields order_action_id and task_id are stored on their
 * own, while the orderAction and task objects are only touched when already attached. Parcelling
 * writes every field in a fixed order that Creator reads back the same way.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.TripActionTable
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

open class TripAction(
        val id: UUID?,
        val trip_id: UUID?,
        var type: TripActionType?,
        var order_action_id: UUID?,
        var task_id: UUID?,
        var position: Int?,
        var completed: Boolean?,
        var orderAction: OrderAction?,
        var task: Task?
) : Parcelable, StorableModelInterface {

    override val table = TripActionTable()

    override fun insertIntoDB(dbHelper: DbHelper) {
        // The interface default writes this row first, then each attached child gets the same
        // call; a null orderAction or task is skipped, not deleted.
        super<StorableModelInterface>.insertIntoDB(dbHelper)

        // Store children in DB
        orderAction?.insertIntoDB(dbHelper)
        task?.insertIntoDB(dbHelper)
    }

    override fun updateInDB(dbHelper: DbHelper) {
        super<StorableModelInterface>.updateInDB(dbHelper)

        // Store children in DB
        orderAction?.updateInDB(dbHelper)
        task?.updateInDB(dbHelper)
    }

    override fun upsertInDB(dbHelper: DbHelper) {
        super<StorableModelInterface>.upsertInDB(dbHelper)

        // Store children in DB
        orderAction?.upsertInDB(dbHelper)
        task?.upsertInDB(dbHelper)
    }

    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        // toString on a null UUID yields the text "null", so missing ids reach the table as that
        // string rather than SQL NULL, which fromDB checks for.
        values.put(BaseColumns._ID, id.toString())
        values.put(table.COLUMN_NAME_TRIP_ID, trip_id.toString())
        values.put(table.COLUMN_NAME_ORDER_ACTION_ID, order_action_id.toString())
        values.put(table.COLUMN_NAME_TASK_ID, task_id.toString())
        values.put(table.COLUMN_NAME_TYPE, type?.string)
        values.put(table.COLUMN_NAME_POSITION, position)
        values.put(table.COLUMN_NAME_COMPLETED, completed)
        return values
    }

    /**
     * Only the first row of the cursor is read, and it overwrites type, position and the ids; if
     * no row matches, position becomes 0 and every other field keeps its value.
     */
    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)
        var _position = 0

        if (cursor.moveToNext()) {
            val typeString = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_TYPE))
            type = TripActionType.fromString(typeString)

            _position = cursor.getInt(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_POSITION))

            // Missing IDs are stored as the string "null"
            if (cursor.getString(
                            cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_ACTION_ID)) != "null") {
                order_action_id = UUID.fromString(cursor.getString(
                        cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_ACTION_ID)))
            }

            if (cursor.getString(
                            cursor.getColumnIndexOrThrow(table.COLUMN_NAME_TASK_ID)) != "null") {
                task_id = UUID.fromString(cursor.getString(
                        cursor.getColumnIndexOrThrow(table.COLUMN_NAME_TASK_ID)))
            }

            // Completion is read back as an integer where 1 means true; any other value leaves
            // completed as it was, so a true value is never reset to false here.
            if (cursor.getInt(
                            cursor.getColumnIndexOrThrow(table.COLUMN_NAME_COMPLETED)) == 1) {
                completed = true
            }
        }
        position = _position
        cursor.close()

        // Children reload only when already attached, after this cursor is closed, so each child
        // runs its own query.
        orderAction?.fromDB(dbHelper)
        task?.fromDB(dbHelper)
    }

    /**
     * Returns true only when completed is true and, if an order action is attached, every shipping
     * unit on every order line has scanned equal to true; a null scanned counts as missing.
     * Example: completed true with one unit scanned null gives false, and without an order action
     * completed alone decides.
     */
    fun completedWithoutMissing(): Boolean {
        if (completed != true) {
            return false
        }

        orderAction?.let {
            for (line in it.orderLines) {
                if (line.shipping_units.any { su -> su.scanned != true }) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Placeholder with position 0, completed false and no attached children.
     */
    class Empty(
            id: UUID,
            trip_id: UUID?,
            type: TripActionType?,
            order_action_id: UUID?,
            task_id: UUID?
    ) : TripAction(id, trip_id, type, order_action_id, task_id, 0, false, null, null)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nullable numbers are written as a flag followed by the value: position 3 becomes 1 then 3, a
     * null position becomes just 0, and completed true becomes 1 then 1. Creator must read the
     * same fields in this exact order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(this.id)
        dest.writeSerializable(this.trip_id)
        dest.writeParcelable(this.type, flags)
        dest.writeSerializable(this.order_action_id)
        dest.writeSerializable(this.task_id)
        if (this.position == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeInt(this.position!!)
        }
        if (this.completed == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeInt(if (this.completed!!) 1 else 0)
        }
        dest.writeParcelable(this.orderAction, flags)
        dest.writeParcelable(this.task, flags)
    }

    class Creator : Parcelable.Creator<TripAction> {
        override fun createFromParcel(source: Parcel): TripAction {
            // Each flag is read before its value, so the two readInt calls in one argument run
            // flag first, then value.
            return TripAction(
                    source.readSerializable() as UUID?,
                    source.readSerializable() as UUID?,
                    source.readParcelable<TripActionType>(TripAction::class.java.classLoader),
                    source.readSerializable() as UUID?,
                    source.readSerializable() as UUID?,
                    if (source.readInt() == 0) null else source.readInt(),
                    if (source.readInt() == 0) null else source.readInt() != 0,
                    source.readParcelable<OrderAction>(TripAction::class.java.classLoader),
                    source.readParcelable<Task>(TripAction::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<TripAction?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TripAction> = Creator()

        @Throws(JSONException::class)
        fun fromJson(json : JSONObject) : TripAction {
            val orderActionJSON = json.optJSONObject("order_action")
            val taskJSON = json.optJSONObject("task")
            val id = UUID.fromString(json.optString("id"))

            var orderAction: OrderAction? = null
            var completed = false
            if (orderActionJSON != null) {
                orderAction = OrderAction.fromJson(orderActionJSON)
                completed = orderActionJSON.opt("completed") == "true"
            }

            var task: Task? = null
            if (taskJSON != null) {
                task = Task.fromJson(taskJSON)
            }

            return TripAction(
                    id,
                    UUID.fromString(json.optString("trip")),
                    TripActionType.fromString(json.optString("type")),
                    orderAction?.id,
                    task?.id,
                    json.optInt("position"),
                    completed,
                    orderAction,
                    task)
        }
    }
}
