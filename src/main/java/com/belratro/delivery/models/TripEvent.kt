/*
 * Records a timestamped location event, optionally tied to a trip action by its id, and stores it
 * in an SQLite table or passes it in a parcel. Rows are found by createdAt alone through
 * getUniqueWhere, which the lookup in fromDB relies on. The event type goes to the table as text
 * and to parcels through TripEventType's own parcel methods, read back in the same field order.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.TripEventTable

open class TripEvent(
        var createdAt: Long,
        var latitude: Double,
        var longitude: Double,
        var tripActionID: String?,
        var type: TripEventType
) : Parcelable, StorableModelInterface {
    override val table = TripEventTable()

    override fun getContentValues(): ContentValues {
        val values = ContentValues()

        with (values) {
            put(table.COLUMN_NAME_CREATED_AT, createdAt)
            put(table.COLUMN_NAME_LATITUDE, latitude)
            put(table.COLUMN_NAME_LONGITUDE, longitude)
            put(table.COLUMN_NAME_TRIP_ACTION_ID, tripActionID)
            put(table.COLUMN_NAME_TYPE, type.toString())
        }

        return values
    }

    /**
     * Fills fields from the first matching row only; with no match the object keeps its current
     * values.
     */
    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)

        if (cursor.moveToNext()) {
            createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_CREATED_AT))
            latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_LATITUDE))
            longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_LONGITUDE))
            tripActionID = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_TRIP_ACTION_ID))

            val typeString = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_TYPE))
            // The stored text must be one that TripEventType.fromString accepts, or the non-null
            // assertion throws a NullPointerException.
            type = TripEventType.fromString(typeString)!!
        }
        cursor.close()
    }

    /**
     * The row is matched on createdAt only, so two events with the same createdAt value would
     * select the same row.
     */
    override fun getUniqueWhere() : String {
        return "${table.COLUMN_NAME_CREATED_AT} = '${getContentValues().get(table.COLUMN_NAME_CREATED_AT)}'"
    }

    /**
     * Placeholder holding only a timestamp, with -1.0 coordinates, no trip action and a
     * location-change type.
     */
    class Empty(
            createdAt: Long
    ) : TripEvent(createdAt, -1.0, -1.0, null, TripEventType.LOCATION_CHANGE)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(createdAt)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeString(tripActionID)
        // The type is written last, so createFromParcel must read the four plain fields first and
        // then hand the parcel to TripEventType.CREATOR.
        type.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<TripEvent> = Creator()
    }

    class Creator: Parcelable.Creator<TripEvent> {
        override fun createFromParcel(parcel: Parcel): TripEvent {
            return TripEvent(
                    parcel.readLong(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readString(),
                    TripEventType.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<TripEvent?> {
            return arrayOfNulls(size)
        }
    }
}
