/*
 * Stores an order line in SQLite through DbHelper, passes it between Android components as a
 * Parcelable, and builds it from JSON. Insert, upsert and load each handle the line's own row
 * first and then call the same method on each shipping unit in its list. Loading refreshes the
 * units already in the list rather than querying for new ones. The parcel layout written by
 * writeToParcel must match, field for field, the read order in Creator.createFromParcel.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.OrderLineTable
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

open class OrderLine(val id: UUID?,
                     var order_action_id: UUID?,
                     var quantity: Double?,
                     var shipping_units: ArrayList<ShippingUnit>,
                     var url: String?,
): Parcelable, StorableModelInterface {
    override val table = OrderLineTable()

    override fun insertIntoDB(dbHelper: DbHelper) {
        super.insertIntoDB(dbHelper)
        shipping_units.forEach {
            it.insertIntoDB(dbHelper)
        }
    }

    override fun upsertInDB(dbHelper: DbHelper) {
        super.upsertInDB(dbHelper)
        shipping_units.forEach {
            it.upsertInDB(dbHelper)
        }
    }

    // A line is identified by its id together with the order action it belongs to
    override fun getUniqueWhere(): String {
        // The order action id comes from getContentValues, so a null order_action_id is compared
        // as the same text "null" that was stored.
        return super.getUniqueWhere() + " AND ${table.COLUMN_NAME_ORDER_ACTION_ID} = '${this.getContentValues().get(table.COLUMN_NAME_ORDER_ACTION_ID)}'"
    }

    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        values.put(BaseColumns._ID, id.toString())
        values.put(table.COLUMN_NAME_ORDER_ACTION_ID, order_action_id.toString())
        values.put(table.COLUMN_NAME_QUANTITY, quantity)
        values.put(table.COLUMN_NAME_URL, url)
        return values;
    }

    override fun fromDB(dbHelper: DbHelper) {
        val cursor = this.getCursor(dbHelper)
        // Only the first matching row is read; with no match the fields keep their current values,
        // and shipping units still load.
        if (cursor.moveToNext()) {
            // A null order_action_id is stored as the text "null", and reads back as null.
            this.order_action_id = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_ACTION_ID)).takeIf { it != "null" }?.let { UUID.fromString(it) }
            this.quantity = cursor.getDouble(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_QUANTITY))
            this.url = cursor.getString(cursor.getColumnIndexOrThrow(table.COLUMN_NAME_URL))
        }
        cursor.close()
        this.shipping_units.forEach {
            it.fromDB(dbHelper)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(this.id)
        out.writeSerializable(this.order_action_id)
        // Quantity is written as a flag, 1 if present and 0 if null, followed by the double only
        // when present.
        this.quantity?.let {
            out.writeInt(1)
            out.writeDouble(it)
        } ?: out.writeInt(0)
        // The count goes before the units so that Creator can size the list and read exactly that
        // many.
        out.writeInt(this.shipping_units.count())
        this.shipping_units.forEach {
            out.writeParcelable(it, flags)
        }
        out.writeString(this.url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderLine> = Creator()

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject, orderActionID: UUID): OrderLine? {
            // A line without a shipping_units array produces null rather than an order line.
            val shippingUnitsJSON = json.optJSONArray("shipping_units")
            if (shippingUnitsJSON == null)
                return null

            val shippingUnits = ArrayList<ShippingUnit>()
            val id = UUID.fromString(json.optString("id"))
            for (i in 0.rangeUntil(shippingUnitsJSON.length())) {
                val shippingUnitJSON = shippingUnitsJSON.getJSONObject(i)
                // Each unit gets this line's id as its parent id.
                val shippingUnit = ShippingUnit.fromJson(shippingUnitJSON, null, id)
                // Every unit takes its stock product from the line's JSON, not from the unit's own
                // object, so all units in a line get product data from the same source.
                shippingUnit.stockProduct = StockProduct.fromOrderLineJson(json)
                shippingUnits.add(shippingUnit)
            }

            // optDouble gives NaN, not null, when quantity is missing.
            return OrderLine(id = id, order_action_id = orderActionID, quantity = json.optDouble("quantity"), shipping_units = shippingUnits, url = json.optString("url"))
        }
    }

    class Creator : Parcelable.Creator<OrderLine> {
        override fun createFromParcel(parcel: Parcel): OrderLine {
            // Reads the fields in the order writeToParcel wrote them: id, order action id,
            // quantity flag and value, unit count and units, then url; the !! throws if a unit
            // reads back as null.
            return OrderLine(parcel.readSerializable() as UUID?, parcel.readSerializable() as UUID?, if (parcel.readInt() == 0) null else parcel.readDouble(), parcel.readInt().let { count -> ArrayList<ShippingUnit>(count).apply { for (i in 0.rangeUntil(count)) { add(parcel.readParcelable(OrderLine::class.java.classLoader)!!) } } }, parcel.readString())
        }

        override fun newArray(size: Int): Array<OrderLine?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Holds only the ids, with no units, quantity or url.
     */
    class Empty(id: UUID, order_action_id: UUID?): OrderLine(id = id, order_action_id = order_action_id, shipping_units = ArrayList(), quantity = null, url = null)
}
