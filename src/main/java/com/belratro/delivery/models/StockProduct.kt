/*
 * Models a product with a stock quantity that can be built from an order line's JSON, parceled,
 * and stored through the shared storable-model methods. Rows are keyed by the fixed id via the
 * default unique where clause, while name and quantity are copied into and out of the table. Empty
 * carries only an id, so calling fromDB on it fills the rest from the stored row.
 */
package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcelable

import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.StockProductTable

import java.util.UUID

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

import org.json.JSONException
import org.json.JSONObject

@Parcelize
open class StockProduct(val id: UUID, var name: String?, var quantity: Double?
): Parcelable, StorableModelInterface {
    // STORABLE MODEL INTERFACE
    @IgnoredOnParcel
    override val table = StockProductTable()

    override fun getContentValues(): ContentValues {
        return ContentValues().apply {
            put("_id", this@StockProduct.id.toString())
            put(table.COLUMN_NAME_NAME, this@StockProduct.name)
            put(table.COLUMN_NAME_QUANTITY, this@StockProduct.quantity)
        }
    }

    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)

        with(cursor) {
            // When no row matches, name and quantity keep their current values.
            if (moveToNext()) {
                quantity = getDouble(getColumnIndexOrThrow(table.COLUMN_NAME_QUANTITY))
                name = getString(getColumnIndexOrThrow(table.COLUMN_NAME_NAME))
            }
        }
        cursor.close()
    }

    /**
     * Empty model for when the record still has to be
     * created in the database. The only relevant property
     * here is id. We`ll use that to update the prop in the
     * database.
     */
    class Empty(id: UUID): StockProduct(id, null, null)

    companion object {
        @Throws(JSONException::class)
        fun fromOrderLineJson(json: JSONObject): StockProduct? {
            // A missing product object, translations array or translation makes the result null
            // instead of throwing.
            val jsonProduct = json.optJSONObject("product") ?: return null
            val jsonTranslations = jsonProduct.optJSONArray("translations") ?: return null
            val translation = Converters.getTranslationFromJson(jsonTranslations) ?: return null
            // A missing or malformed product id makes UUID.fromString throw
            // IllegalArgumentException.
            val id = UUID.fromString(jsonProduct.optString("id"))
            // Quantity is read from the order line, not the product, and optDouble gives NaN when
            // it is absent.
            return StockProduct(
                id = id,
                name = translation.optString("name"),
                quantity = json.optDouble("quantity")
            )
        }
    }
}
