/*
 * Holds a task's id, code and description, and converts it to and from three forms: a database row
 * through the table's columns, a Parcel for passing between Android components, and a JSON object.
 * Saving goes through getContentValues. Loading goes through fromDB, which fills code and
 * description in place on an instance that already exists.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.TaskTable
import java.util.UUID
import org.json.JSONObject

open class Task(val id: UUID?, var code: String?, var description: String?) : Parcelable,
    StorableModelInterface {
    override val table = TaskTable()

    /**
     * Carries only an id, leaving code and description null until fromDB fills them.
     */
    class Empty(id: UUID) : Task(id, null, null)

    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        values.put(BaseColumns._ID, id.toString())
        values.put(table.COLUMN_NAME_DESCRIPTION, description)
        values.put(table.COLUMN_NAME_CODE, code)
        return values
    }

    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)

        // Only the first matching row is read; with no row the fields keep their current values.
        if (cursor.moveToNext()) {
            description =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_DESCRIPTION))
            code = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_CODE))
        }

        cursor.close()
    }

    /**
     * Reads in the same order writeToParcel writes: id, then code, then description.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readSerializable() as UUID?,
        parcel.readString(),
        parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(code)
        parcel.writeString(description)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Task> = object : Parcelable.Creator<Task> {
            override fun createFromParcel(parcel: Parcel): Task {
                return Task(parcel)
            }

            override fun newArray(size: Int): Array<Task?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Missing keys yield empty strings from optString, and the code comes from the task__code
         * key.
         */
        fun fromJson(json: JSONObject): Task {
            return Task(
                java.util.UUID.fromString(json.optString("id")),
                json.optString("task__code"),
                json.optString("description"),
            )
        }
    }
}
