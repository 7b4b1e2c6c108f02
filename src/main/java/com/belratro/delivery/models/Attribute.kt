/*
 * Holds one code/value pair linked to an order action and converts it between JSON, an Android
 * Parcel and a database row, in the same way as the Address model. writeToParcel and CREATOR must
 * agree on field order. fromDB fills an existing instance, such as an Empty one that holds only an
 * id, from the first cursor row.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.AttributeTable
import java.util.UUID
import org.json.JSONObject

open class Attribute(
    val id: UUID?,
    var order_action_id: UUID?,
    var code: String?,
    var value: String?
) : Parcelable, StorableModelInterface {
    companion object {
        /**
         * Only id, code and value come from the JSON; the order action id is supplied by the
         * caller. optString keeps a missing code or value from throwing.
         */
        fun fromJson(json: JSONObject, orderActionId: UUID): Attribute {
            return Attribute(
                id = UUID.fromString(json.optString("id")),
                order_action_id = orderActionId,
                code = json.optString("code"),
                value = json.optString("value")
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Attribute> = object : Parcelable.Creator<Attribute> {
            override fun createFromParcel(param: Parcel): Attribute {
                // Order matches writeToParcel: two UUIDs, then code and value.
                return Attribute(
                    param.readSerializable() as UUID?,
                    param.readSerializable() as UUID?,
                    param.readString(),
                    param.readString()
                )
            }

            override fun newArray(size: Int): Array<Attribute?> {
                return arrayOfNulls(size)
            }
        }
    }

    override val table = AttributeTable()

    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        // A null id or order action id is stored as the text "null" through Kotlin's nullable
        // toString.
        values.put(BaseColumns._ID, id.toString())
        values.put(table.COLUMN_NAME_ORDER_ACTION_ID, order_action_id.toString())
        values.put(table.COLUMN_NAME_CODE, code)
        values.put(table.COLUMN_NAME_VALUE, value)
        return values
    }

    /**
     * Only the first row is read; if the cursor is empty, the fields stay as they were. The stored
     * order action id must be a UUID string or UUID.fromString throws.
     */
    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)
        if (cursor.moveToNext()) {
            order_action_id = UUID.fromString(
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_ACTION_ID))
            )
            code = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_CODE))
            value = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_VALUE))
        }
        cursor.close()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeSerializable(order_action_id)
        out.writeString(code)
        out.writeString(value)
    }

    /**
     * Placeholder with only the id set.
     */
    class Empty(id: UUID): Attribute(
        id = id,
        order_action_id = null,
        code = null,
        value = null
    )
}
