/*
 * Models one action on a delivery order (its type, order identifiers, URL and child addresses,
 * order lines, shipping units and attributes) and moves it between three forms: server JSON
 * through fromJson, an Android Parcel through writeToParcel and CREATOR, and SQLite rows through
 * the StorableModelInterface methods. Each database method handles this action's own row through
 * the interface default, then repeats the same call on every child list. Shipping units sit both
 * directly on the action and under each order line, and the weight and scan helpers combine the
 * two sources.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.OrderActionTable
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

open class OrderAction(
        val id: UUID?,
        var type: OrderActionType?,
        var order_number: Int?,
        var order_client_code: String?,
        var order_reference: String?,
        var addresses: ArrayList<Address>,
        var orderLines: ArrayList<OrderLine>,
        var shipping_units: ArrayList<ShippingUnit>,
        var attributes: ArrayList<Attribute>,
        var url: String?
) : Parcelable,
    StorableModelInterface {
    /**
     * Column names for the action's own row come from this per-instance table object.
     */
    override val table: OrderActionTable = OrderActionTable()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderAction> =
            object : Parcelable.Creator<OrderAction> {
                // Fields are read in exactly the order writeToParcel writes them, so any change to
                // one method must be mirrored in the other.
                @Suppress("UNCHECKED_CAST")
                override fun createFromParcel(p: Parcel) = OrderAction(
                    p.readSerializable() as UUID?,
                    p.readParcelable(OrderAction::class.java.classLoader),
                    if (p.readInt() == 0) null else p.readInt(),
                    p.readString(),
                    p.readString(),
                    ArrayList<Address?>().apply {
                        // Each list was written as a count followed by that many parcelables, so
                        // the count drives how many items are read back.
                        repeat(p.readInt()) {
                            add(p.readParcelable(OrderAction::class.java.classLoader))
                        }
                    } as ArrayList<Address>,
                    ArrayList<OrderLine?>().apply {
                        repeat(p.readInt()) {
                            add(p.readParcelable(OrderAction::class.java.classLoader))
                        }
                    } as ArrayList<OrderLine>,
                    ArrayList<ShippingUnit?>().apply {
                        repeat(p.readInt()) {
                            add(p.readParcelable(OrderAction::class.java.classLoader))
                        }
                    } as ArrayList<ShippingUnit>,
                    ArrayList<Attribute?>().apply {
                        repeat(p.readInt()) {
                            add(p.readParcelable(OrderAction::class.java.classLoader))
                        }
                    } as ArrayList<Attribute>,
                    p.readString(),
                )

                override fun newArray(size: Int): Array<OrderAction?> {
                    return arrayOfNulls(size)
                }
            }

        // Returns null when "order_lines", "shipping_units" or "attributes" is missing, while a
        // missing "addresses" just gives an empty list. A malformed id makes UUID.fromString throw
        // IllegalArgumentException, and getJSONObject throws JSONException when an array element
        // is not an object.
        @Throws(JSONException::class)
        fun fromJson(orderActionJson: JSONObject): OrderAction? {
            val orderLines = ArrayList<OrderLine>()
            val orderLinesJson = orderActionJson.optJSONArray("order_lines") ?: return null
            // The parsed action id is handed to every child parser, which ties each child to this
            // action.
            val orderActionId = UUID.fromString(orderActionJson.optString("id"))
            for (i in 0 until orderLinesJson.length()) {
                // Order lines whose parser returns null are skipped rather than added.
                OrderLine.fromJson(
                    orderLinesJson.getJSONObject(i),
                    orderActionId,
                )?.let { orderLines.add(it) }
            }

            val addresses = ArrayList<Address>()
            orderActionJson.optJSONArray("addresses")?.also { addressesJson ->
                for (i in 0 until addressesJson.length()) {
                    addresses.add(
                        Address.fromJson(
                            addressesJson.getJSONObject(i),
                            orderActionId,
                        )
                    )
                }
            }

            val shippingUnits = ArrayList<ShippingUnit>()
            val shippingUnitsJson = orderActionJson.optJSONArray("shipping_units") ?: return null
            for (i in 0 until shippingUnitsJson.length()) {
                shippingUnits.add(
                    ShippingUnit.fromJson(
                        shippingUnitsJson.getJSONObject(i),
                        orderActionId,
                        null,
                    )
                )
            }

            val attributes = ArrayList<Attribute>()
            val attributesJson = orderActionJson.optJSONArray("attributes") ?: return null
            for (i in 0 until attributesJson.length()) {
                attributes.add(
                    Attribute.fromJson(
                        attributesJson.getJSONObject(i),
                        orderActionId
                    )
                )
            }

            // An unrecognised "action_type" leaves type null because OrderActionType.fromString
            // returns null. A missing "order__number" becomes 0 through optInt, not null.
            return OrderAction(
                orderActionId,
                OrderActionType.fromString(orderActionJson.optString("action_type")),
                orderActionJson.optInt("order__number"),
                orderActionJson.optString("order__client__code"),
                orderActionJson.optString("order__reference"),
                addresses,
                orderLines,
                shippingUnits,
                attributes,
                orderActionJson.optString("url"),
            )
        }
    }

    /**
     * Sums weight × factorToGrams over the action's own units and the units under every order
     * line, then converts grams to kilograms. For example, a unit with weight 2.5 and
     * factorToGrams 1000 adds 2500, which returns 2.5. Units missing a weight or a unit add
     * nothing.
     */
    fun totalWeightKilograms(): Double {
        var weight = 0.0
        for (shippingUnit in shipping_units) {
            val w = shippingUnit.weight
            val u = shippingUnit.weight_unit
            if (w != null && u != null) {
                weight += w * u.factorToGrams
            }
        }
        for (orderLine in orderLines) {
            for (shippingUnit in orderLine.shipping_units)  {
                val w = shippingUnit.weight
                val u = shippingUnit.weight_unit
                if (w != null && u != null) {
                    weight += w * u.factorToGrams
                }
            }
        }
        return weight / 1_000.0
    }

    /**
     * The result is a new list, so adding to it leaves shipping_units unchanged. Units under order
     * lines follow the action's own units.
     */
    fun getAllShippingUnits(): ArrayList<ShippingUnit> {
        val shippingUnits = ArrayList(shipping_units)
        orderLines.forEach { orderLine ->
            shippingUnits.addAll(orderLine.shipping_units)
        }
        return shippingUnits
    }

    /**
     * Only the action's own shipping_units are filtered here. Units under order lines are not
     * included, unlike getAllShippingUnits.
     */
    fun getAllScannedShippingUnits(): ArrayList<ShippingUnit> {
        val shippingUnits = ArrayList(shipping_units)
        val scannedShippingUnits = shippingUnits.filter { it.scanned == true }
        return ArrayList(scannedShippingUnits)
    }

    /**
     * Returns a three-state result over all units. It is null if there are no units or any unit's
     * scanned flag is null, false if any unit is false, and true only when every unit is true. For
     * example, [true, false] gives false and [true, null] gives null.
     */
    fun isSuccessfullyScanned(): Boolean? {
        val shippingUnits = getAllShippingUnits()
        if (shippingUnits.isEmpty()) {
            return null
        }
        if (shippingUnits.any { it.scanned == null }) {
            return null
        }
        return shippingUnits.any { it.scanned == false }.not()
    }

    /**
     * The action row is written before its children, and the update and upsert variants below keep
     * the same order.
     */
    override fun insertIntoDB(dbHelper: DbHelper) {
        super.insertIntoDB(dbHelper)
        orderLines.forEach { it.insertIntoDB(dbHelper) }
        shipping_units.forEach { it.insertIntoDB(dbHelper) }
        addresses.forEach { it.insertIntoDB(dbHelper) }
        attributes.forEach { it.insertIntoDB(dbHelper) }
    }

    override fun updateInDB(dbHelper: DbHelper) {
        super.updateInDB(dbHelper)
        orderLines.forEach { it.updateInDB(dbHelper) }
        shipping_units.forEach { it.updateInDB(dbHelper) }
        addresses.forEach { it.updateInDB(dbHelper) }
        attributes.forEach { it.updateInDB(dbHelper) }
    }

    override fun upsertInDB(dbHelper: DbHelper) {
        super.upsertInDB(dbHelper)
        orderLines.forEach { it.upsertInDB(dbHelper) }
        shipping_units.forEach { it.upsertInDB(dbHelper) }
        addresses.forEach { it.upsertInDB(dbHelper) }
        attributes.forEach { it.upsertInDB(dbHelper) }
    }

    /**
     * Only the action's scalar columns go into this row. Children are stored through their own
     * insert, update and upsert calls.
     */
    override fun getContentValues(): ContentValues {
        return ContentValues().apply {
            put(BaseColumns._ID, "$id")
            put(table.COLUMN_NAME_TYPE, type?.string)
            put(table.COLUMN_NAME_ORDER_NUMBER, order_number)
            put(table.COLUMN_NAME_ORDER_CLIENT_CODE, order_client_code)
            put(table.COLUMN_NAME_ORDER_REFERENCE, order_reference)
            put(table.COLUMN_NAME_URL, url)
        }
    }

    /**
     * The first cursor row, if any, overwrites the scalar fields, and the fields keep their values
     * when no row matches. The cursor is closed before the children reload themselves, and only
     * children already present in the lists are refreshed.
     */
    override fun fromDB(dbHelper: DbHelper) {
        getCursor(dbHelper)?.apply {
            if (moveToNext()) {
                type = OrderActionType.fromString(
                    getString(getColumnIndexOrThrow(table.COLUMN_NAME_TYPE))
                )
                order_number = getInt(getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_NUMBER))
                order_client_code = getString(
                    getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_CLIENT_CODE)
                )
                order_reference = getString(
                    getColumnIndexOrThrow(table.COLUMN_NAME_ORDER_REFERENCE)
                )
                url = getString(getColumnIndexOrThrow(table.COLUMN_NAME_URL))
            }
        }?.close()
        orderLines.forEach { it.fromDB(dbHelper) }
        shipping_units.forEach { it.fromDB(dbHelper) }
        addresses.forEach { it.fromDB(dbHelper) }
        attributes.forEach { it.fromDB(dbHelper) }
    }

    override fun describeContents() = 0

    /**
     * The layout written here is id, type, the order-number flag and value, the two strings, then
     * each list as a count plus items, and finally url.
     */
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeSerializable(id)
        p.writeParcelable(type, flags)
        // A leading 0/1 flag marks whether an order number follows
        if (order_number == null) {
            p.writeInt(0)
        } else {
            p.writeInt(1)
            p.writeInt(order_number!!)
        }
        p.writeString(order_client_code)
        p.writeString(order_reference)
        p.writeInt(addresses.size)
        addresses.forEach {
            p.writeParcelable(it, flags)
        }
        p.writeInt(orderLines.size)
        orderLines.forEach {
            p.writeParcelable(it, flags)
        }
        p.writeInt(shipping_units.size)
        shipping_units.forEach {
            p.writeParcelable(it, flags)
        }
        p.writeInt(attributes.size)
        attributes.forEach {
            p.writeParcelable(it, flags)
        }
        p.writeString(url)
    }

    /**
     * Holds only an id, with null scalars and empty lists. Calling fromDB on it loads the scalar
     * columns, but no children, because its lists are empty.
     */
    class Empty(id: UUID) : OrderAction(
        id,
        null,
        null,
        null,
        null,
        ArrayList<Address>(),
        ArrayList<OrderLine>(),
        ArrayList<ShippingUnit>(),
        ArrayList<Attribute>(),
        null,
    )
}
