/*
 * ShippingUnit holds one load carrier tied to an order action and an order line. It is built from
 * a server JSON object by fromJson, refilled from its SQLite row by fromDB, or restored from a
 * Parcel through CREATOR. getContentValues maps the fields to ShippingUnitTable columns, and
 * getUniqueWhere reuses those mapped values to pick out the row. Insert, upsert and fromDB also
 * act on the attached stockProduct whenever it is non-null. writeToParcel and CREATOR must keep
 * the same field order, and each nullable number or boolean is preceded by an int presence flag.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import androidx.core.database.getIntOrNull
import androidx.core.database.getStringOrNull
import com.belratro.core.StringUtils
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.ShippingUnitTable
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

open class ShippingUnit (
    val id: UUID?,
    var order_action_id: UUID?,
    var order_line_id: UUID?,
    var code: String?,
    var type_code: String?,
    var status: String?,
    var weight: Double?,
    var length: Double?,
    var height: Double?,
    var width: Double?,
    var length_unit: String?,
    var weight_unit: WeightUnit?,
    var stockProduct: StockProduct?,
    var scanned: Boolean? = null,
    var url: String?
) : Parcelable, StorableModelInterface {

    /**
     * Column names read here are shared by getContentValues, getUniqueWhere and fromDB.
     */
    override val table: ShippingUnitTable = ShippingUnitTable()

    /**
     * A placeholder carrying only its ids; every other field is null, so getContentValues writes
     * nulls except for the two units, whose toString() yields the text "null".
     */
    class Empty(id: UUID, order_action_id: UUID?, order_line_id: UUID?): ShippingUnit(id, order_action_id, order_line_id, null, null, null, null, null, null, null, null, null, null, null, null)

    companion object {
        // optString returns "" for a missing key, so a missing "id" makes UUID.fromString throw; a
        // missing numeric key gives NaN from optDouble rather than null. stockProduct always
        // starts null here.
        fun fromJson(json: JSONObject, orderActionID: UUID?, orderLineID: UUID?): ShippingUnit {
            val id: UUID = UUID.fromString(json.optString("id"))
            val code: String = json.optString("load_carrier__code")
            val type_code: String = json.optString("load_carrier__type__code")
            val status: String = json.optString("current_status")
            val weight: Double = json.optDouble("load_carrier__weight")
            val length: Double = json.optDouble("load_carrier__length")
            val height: Double = json.optDouble("load_carrier__height")
            val width: Double = json.optDouble("load_carrier__width")
            // optString never returns null, so a missing unit arrives as an empty string.
            val lengthUnit: String? = json.optString("load_carrier__length_unit")
            val weightUnitString: String = json.optString("load_carrier__weight_unit")
            val weightUnit: WeightUnit? = WeightUnit.fromString(weightUnitString)
            val url: String? = json.optString("url")
            var scanned: Boolean? = null
            // Only the status "SCANNED" sets scanned to true; any other status leaves it null,
            // never false.
            if (json.optString("current_status") == "SCANNED") {
                scanned = true
            }

            return ShippingUnit(id, orderActionID, orderLineID, code, type_code, status, weight, length, height, width, lengthUnit, weightUnit, null, scanned, url)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ShippingUnit> = object:Parcelable.Creator<ShippingUnit> {
            override fun createFromParcel(source: Parcel): ShippingUnit {
                return ShippingUnit(
                    source.readSerializable() as UUID?,
                    source.readSerializable() as UUID?,
                    source.readSerializable() as UUID?,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    (if (source.readInt() == 0) null else source.readDouble()),
                    (if (source.readInt() == 0) null else source.readDouble()),
                    (if (source.readInt() == 0) null else source.readDouble()),
                    (if (source.readInt() == 0) null else source.readDouble()),
                    source.readString(),
                    source.readParcelable(ShippingUnit::class.java.classLoader),
                    source.readParcelable(ShippingUnit::class.java.classLoader),
                    if(source.readInt() == 0) null else source.readInt() != 0,
                    source.readString()
                    )
            }

            override fun newArray(size: Int): Array<ShippingUnit?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The ids are stored as text through toString(), so a null id becomes "null", which fromDB
     * turns back into null.
     */
    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        values.put(BaseColumns._ID, id.toString())
        values.put(table.COLUMN_NAME_ORDER_ACTION_ID, order_action_id.toString())
        values.put(table.COLUMN_NAME_ORDER_LINE_ID, order_line_id.toString())
        values.put(table.COLUMN_NAME_CODE, code)
        values.put(table.COLUMN_NAME_TYPE_CODE, type_code)
        values.put(table.COLUMN_NAME_STATUS, status)
        values.put(table.COLUMN_NAME_WEIGHT, weight)
        values.put(table.COLUMN_NAME_WEIGHT_UNIT, weight_unit.toString())
        values.put(table.COLUMN_NAME_LENGTH, length)
        values.put(table.COLUMN_NAME_LENGTH_UNIT, length_unit.toString())
        values.put(table.COLUMN_NAME_WIDTH, width)
        values.put(table.COLUMN_NAME_HEIGHT, height)
        values.put(table.COLUMN_NAME_SCANNED, scanned)
        values.put(table.COLUMN_NAME_URL, url)
        return values
    }

    /**
     * Adds the order action and order line ids to the parent condition, so the same unit id under
     * a different action or line is a separate row. The values come from getContentValues, so a
     * null order_action_id produces "<column> = 'null'".
     */
    override fun getUniqueWhere(): String {
        return super.getUniqueWhere() + " AND " + table.COLUMN_NAME_ORDER_ACTION_ID + " = '" + getContentValues().get(table.COLUMN_NAME_ORDER_ACTION_ID) + "' AND " + table.COLUMN_NAME_ORDER_LINE_ID + " = '" + getContentValues().get(table.COLUMN_NAME_ORDER_LINE_ID) + "'"
    }

    /**
     * Inserts this row before the stock product, if one is attached.
     */
    override fun insertIntoDB(dbHelper: DbHelper) {
        super.insertIntoDB(dbHelper)
        stockProduct?.insertIntoDB(dbHelper)
    }

    /**
     * Upserts this row first, then the attached stock product, if any.
     */
    override fun upsertInDB(dbHelper: DbHelper) {
        super.upsertInDB(dbHelper)
        stockProduct?.upsertInDB(dbHelper)
    }

    /**
     * Only the first matching row is read; when there is none, every field keeps its current
     * value. In both cases the cursor is closed before stockProduct loads itself.
     */
    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)
        if (cursor.moveToNext()) {
            val orderActionId = cursor.getStringOrNull(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_ACTION_ID))
            val orderLineId = cursor.getStringOrNull(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_LINE_ID))
            // UUIDs are stored as text, so a missing one is kept as the string "null"
            order_action_id = if (orderActionId == "null") null else UUID.fromString(orderActionId)
            order_line_id = if (orderLineId == "null") null else UUID.fromString(orderLineId)
            this@ShippingUnit.code = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_CODE))
            type_code = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_TYPE_CODE))
            this@ShippingUnit.status = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_STATUS))
            // weight_unit and the other fields are overwritten in place, so a caller holding this
            // object sees the stored values after the call.
            this@ShippingUnit.weight = cursor.getDouble(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_WEIGHT))
            this@ShippingUnit.weight_unit = WeightUnit.fromString(cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_WEIGHT_UNIT)))
            this@ShippingUnit.length = cursor.getDouble(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_LENGTH))
            length_unit = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_LENGTH_UNIT))
            this@ShippingUnit.width = cursor.getDouble(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_WIDTH))
            this@ShippingUnit.height = cursor.getDouble(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_HEIGHT))
            // getIntOrNull hands StringUtils.intToBool null for a NULL column instead of 0.
            this@ShippingUnit.scanned = StringUtils.intToBool(cursor.getIntOrNull(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_SCANNED)))
            this@ShippingUnit.url = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_URL))
        }
        cursor.close()
        stockProduct?.fromDB(dbHelper)
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language; a null unit gives "".
     */
    fun getLengthUnitText(): String {
        return length_unit?.lowercase(Locale.ROOT) ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeSerializable(order_action_id)
        parcel.writeSerializable(order_line_id)
        parcel.writeString(code)
        parcel.writeString(type_code)
        parcel.writeString(status)
        // Writes a 0/1 presence flag before each nullable double; the flags must match CREATOR's
        // reads.
        if (weight == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(weight!!)
        }
        if (length == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(length!!)
        }
        if (height == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(height!!)
        }
        if (width == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(width!!)
        }
        parcel.writeString(length_unit)
        // Both objects are written as Parcelables and read back in the same order with
        // ShippingUnit's class loader.
        parcel.writeParcelable(weight_unit, flags)
        parcel.writeParcelable(stockProduct, flags)
        // Writes a presence flag, then 1 or 0 for true or false, mirroring the two reads in
        // CREATOR.
        if (scanned == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (scanned!!) 1 else 0)
        }
        parcel.writeString(url)
    }
}
