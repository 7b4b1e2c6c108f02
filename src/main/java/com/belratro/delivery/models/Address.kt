/*
 * Holds one address tied to an order action and moves it between three forms: a JSON object via
 * fromJson, an Android Parcel via writeToParcel and CREATOR, and a database row via
 * getContentValues for writing and fromDB for reading back. The database side relies on the table
 * field, whose column names key both the written ContentValues and the cursor lookups, and on
 * getCursor from StorableModelInterface. The nested Empty subclass builds an instance carrying
 * only an id, with every other field null, which fromDB can then fill in place.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.AddressTable
import java.util.UUID
import org.json.JSONObject

open class Address(
    val id: UUID?,
    var order_action_id: UUID?,
    var address_type: String?,
    var name: String?,
    var address: String?,
    var zipcode: String?,
    var city: String?,
    var region: String?,
    var country: String?,
    var gln_code: String?,
    var url: String?
) : Parcelable, StorableModelInterface {
    companion object {
        /**
         * The order action id comes from the caller, not from the JSON. Text fields use optString,
         * so a missing key gives a string instead of an exception, while an id that is not a valid
         * UUID string makes UUID.fromString throw IllegalArgumentException.
         */
        fun fromJson(json: JSONObject, orderActionId: UUID): Address {
            return Address(
                id = UUID.fromString(json.optString("id")),
                order_action_id = orderActionId,
                address_type = json.optString("address_type"),
                name = json.optString("name"),
                address = json.optString("address"),
                zipcode = json.optString("zipcode"),
                city = json.optString("city"),
                region = json.optString("region"),
                country = json.optString("country"),
                gln_code = json.optString("gln_code"),
                url = json.optString("url")
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Address> = object : Parcelable.Creator<Address> {
            override fun createFromParcel(param: Parcel): Address {
                // Reads fields in exactly the order writeToParcel writes them: two serializable
                // UUIDs, then nine strings matching the constructor by position. Reordering either
                // side shifts every later field.
                return Address(
                    param.readSerializable() as UUID?,
                    param.readSerializable() as UUID?,
                    param.readString(),
                    param.readString(),
                    param.readString(),
                    param.readString(),
                    param.readString(),
                    param.readString(),
                    param.readString(),
                    param.readString(),
                    param.readString()
                )
            }

            override fun newArray(size: Int): Array<Address?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A new AddressTable per instance; its column names key every put and cursor lookup below.
     */
    override val table = AddressTable()

    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        // Kotlin's toString on a null UUID yields the text "null", so both id columns are written
        // as text whether or not the ids are set.
        values.put(BaseColumns._ID, id.toString())
        values.put(table.COLUMN_NAME_ORDER_ACTION_ID, order_action_id.toString())
        values.put(table.COLUMN_NAME_ADDRESS_TYPE, address_type)
        values.put(table.COLUMN_NAME_NAME, name)
        values.put(table.COLUMN_NAME_ADDRESS, address)
        values.put(table.COLUMN_NAME_ZIPCODE, zipcode)
        values.put(table.COLUMN_NAME_CITY, city)
        values.put(table.COLUMN_NAME_REGION, region)
        values.put(table.COLUMN_NAME_COUNTRY, country)
        values.put(table.COLUMN_NAME_GLN_CODE, gln_code)
        values.put(table.COLUMN_NAME_URL, url)
        return values
    }

    /**
     * Copies the first cursor row into this object's fields and ignores any later rows; with no
     * row, every field keeps its current value. The id is a val and is never reassigned here.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
     * result.
     */
    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)
        if (cursor.moveToNext()) {
            order_action_id = UUID.fromString(
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_ACTION_ID))
            )
            address_type =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ADDRESS_TYPE))
            name =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_NAME))
            address =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ADDRESS))
            zipcode =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ZIPCODE))
            city =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_CITY))
            region =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_REGION))
            country =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_COUNTRY))
            gln_code =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_GLN_CODE))
            url =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_URL))
        }
        cursor.close()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the layout that createFromParcel relies on.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeSerializable(order_action_id)
        out.writeString(address_type)
        out.writeString(name)
        out.writeString(address)
        out.writeString(zipcode)
        out.writeString(city)
        out.writeString(region)
        out.writeString(country)
        out.writeString(gln_code)
        out.writeString(url)
    }

    /**
     * Placeholder carrying only an id, with the other fields left for fromDB to fill.
     */
    class Empty(id: UUID): Address(
        id = id,
        order_action_id = null,
        address_type = null,
        name = null,
        address = null,
        zipcode = null,
        city = null,
        region = null,
        country = null,
        gln_code = null,
        url = null
    )
}
