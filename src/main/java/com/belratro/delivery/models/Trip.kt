/*
 * Represents a trip with its list of actions, status, number, date, vehicles and employees, and
 * converts it to and from a database row, a Parcel and a JSON object. insertIntoDB and fromDB
 * first handle the trip row, then call the same method on every action in the list. Only number,
 * date, status, retrieved time and url go into the row; vehicles and employees are carried only
 * through the Parcel. The retrieved field holds a millisecond timestamp, set to the current time
 * when a trip is built from JSON or as Empty.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.TripTable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

open class Trip constructor(
    val id: UUID,
    var actions: ArrayList<TripAction>,
    var status: String?,
    var number: Int?,
    var date: Date?,
    var vehicles: ArrayList<String>?,
    var employees: ArrayList<String>?,
    var retrieved: Long,
    var url: String?
) :
    Parcelable, StorableModelInterface {
    override val table = TripTable()

    /**
     * Placeholder holding just the id, no actions and a retrieved time of now, to be filled by
     * fromDB.
     */
    class Empty(id: UUID) : Trip(
        id, arrayListOf(), null, null, null, null, null, Date().time, null
    )

    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        values.put(BaseColumns._ID, id.toString())
        values.put(table.COLUMN_NAME_NUMBER, number)

        // Dates are stored as day-only text, so the time of day is dropped; fromDB parses the same
        // pattern back.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        values.put(table.COLUMN_NAME_DATE, date?.let { simpleDateFormat.format(it) })

        values.put(table.COLUMN_NAME_STATUS, status)
        values.put(table.COLUMN_NAME_RETRIEVED, retrieved)
        values.put(table.COLUMN_NAME_URL, url)
        return values
    }

    override fun insertIntoDB(dbHelper: DbHelper) {
        super.insertIntoDB(dbHelper)

        // Each action is inserted after the trip row, one insert per action.
        for (action in actions) action.insertIntoDB(dbHelper)
    }

    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)

        if (cursor.moveToNext()) {
            number = cursor.getInt(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_NUMBER))
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // A trip stored without a date reads back without one.
            date =
                cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_DATE))?.let { simpleDateFormat.parse(it) }
            status = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_STATUS))
            url = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_URL))
            retrieved = cursor.getLong(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_RETRIEVED))
        }
        cursor.close()

        // Actions are not loaded from the table; only those already in the list are refreshed, so
        // an Empty trip still has none afterwards.
        for (action in actions) action.fromDB(dbHelper)
    }

    /**
     * The field order here must match writeToParcel exactly. Actions arrive as a count followed by
     * that many parcelables, read with this class's loader.
     */
    protected constructor(parcel: Parcel) : this(parcel.readSerializable() as UUID, ArrayList<TripAction>().apply {
        repeat(parcel.readInt()) {
            val action = parcel.readParcelable<TripAction>(Trip::class.java.classLoader)
            // readParcelable may return null, so the list is filled through a nullable view of
            // itself.
            @Suppress("UNCHECKED_CAST")
            (this as ArrayList<TripAction?>).add(action)
        }
    }, parcel.readString(), parcel.readInt().run {
        // A leading 0 means no number; any other flag means the value follows, so 1 then 7 reads
        // back as 7.
        if (this == 0) {
            null
        } else {
            parcel.readInt()
        }
    }, parcel.readSerializable() as Date?, parcel.createStringArrayList(), parcel.createStringArrayList(), parcel.readLong(), parcel.readString())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeInt(actions.size)
        actions.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeString(status)
        // A null number is written as 0; otherwise a 1 flag is followed by the value
        parcel.writeInt(number?.run {
            parcel.writeInt(1)
            number!!
        } ?: 0)

        parcel.writeSerializable(date)
        parcel.writeStringList(vehicles)
        parcel.writeStringList(employees)
        parcel.writeLong(retrieved)
        parcel.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Trip> = object : Parcelable.Creator<Trip> {
            override fun createFromParcel(parcel: Parcel): Trip {
                return Trip(parcel)
            }

            override fun newArray(size: Int): Array<Trip?> {
                return arrayOfNulls(size)
            }
        }

        fun fromJson(json: JSONObject): Trip? {
            // A JSON trip without an actions array yields null instead of a trip.
            val actionsArray = json.optJSONArray("actions") ?: return null
            val actions = ArrayList<TripAction>()

            for (i in 0 until actionsArray.length()) {
                val action =
                    TripAction.fromJson(actionsArray.getJSONObject(i))
                // Actions that TripAction.fromJson returns as null are skipped.
                if (action != null) actions.add(action)
            }

            val id = UUID.fromString(json.optString("id"))
            // optInt gives 0 when the number is missing, so the number is never null here.
            val number = json.optInt("number")
            // parse reads from the start of the text and ignores whatever follows the day. It
            // throws when the text does not begin with the pattern, which includes a missing key.
            val date = SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault()
            ).parse(json.optString("planned_from_timeframe"))

            val status = json.optString("current_status")

            // Vehicles and employees start empty, since the JSON is not read for them.
            val vehicles = ArrayList<String>()
            val employees = ArrayList<String>()
            val retrieved = Date().time
            val url = json.optString("url")

            return Trip(id, actions, status, number, date, vehicles, employees, retrieved, url)
        }
    }
}
