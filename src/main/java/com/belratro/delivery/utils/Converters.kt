/*
 * Holds stateless helpers that pick a translation from a JSON array, load a drawable from a URL,
 * count shipping units per type code, and rebuild model objects from the local SQLite store
 * through DbHelper. The database readers query one table at a time with readDBTable. Each cursor
 * row becomes a model made by an Empty factory from its id columns, and each cursor is closed
 * before the next query runs. The assembled object is then handed to its fromDB with the helper.
 * The trip reader works top down: the first trip, then its trip actions, then for each action
 * either an order action with its order lines, shipping units, addresses and attributes, or a
 * task.
 */
package com.belratro.delivery.utils

import android.graphics.drawable.Drawable
import android.provider.BaseColumns
import com.belratro.delivery.models.Address
import com.belratro.delivery.models.Attribute
import com.belratro.delivery.models.OrderAction
import com.belratro.delivery.models.OrderLine
import com.belratro.delivery.models.ShippingUnit
import com.belratro.delivery.models.Task
import com.belratro.delivery.models.Trip
import com.belratro.delivery.models.TripAction
import com.belratro.delivery.models.TripActionType
import com.belratro.delivery.models.TripEvent
import com.belratro.delivery.utils.tables.AddressTable
import com.belratro.delivery.utils.tables.AttributeTable
import com.belratro.delivery.utils.tables.OrderActionTable
import com.belratro.delivery.utils.tables.OrderLineTable
import com.belratro.delivery.utils.tables.ShippingUnitTable
import com.belratro.delivery.utils.tables.TaskTable
import com.belratro.delivery.utils.tables.TripActionTable
import com.belratro.delivery.utils.tables.TripEventTable
import com.belratro.delivery.utils.tables.TripTable
import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Converters {
    /**
     * Returns on the first entry whose Language_code equals the device language in upper case.
     * Otherwise it falls back to the last entry coded EN, and failing that to the entry at index
     * 0. For example, with device language "fr" and entries [DE, EN, FR], the scan reaches FR at
     * index 2 and returns it; with [DE, EN] it returns EN; with [DE] it returns DE. Null or empty
     * input yields null.
     */
    fun getTranslationFromJson(jsonTranslations: JSONArray?): JSONObject? {
        var enTranslation: JSONObject? = null
        if (jsonTranslations != null && jsonTranslations.length() != 0) {
            (0 until jsonTranslations.length()).forEach {
                if (jsonTranslations.getJSONObject(it).optString("Language_code") == Locale.getDefault().language.uppercase()) {
                    // forEach is inline, so this return leaves the whole function and ends the
                    // scan at the first device-language match.
                    return jsonTranslations.getJSONObject(it)
                } else if (jsonTranslations.getJSONObject(it).optString("Language_code") == "EN") {
                    enTranslation = jsonTranslations.getJSONObject(it)
                }
            }
            return if (enTranslation != null) {
                enTranslation
            } else {
                jsonTranslations.getJSONObject(0)
            }
        } else {
            return null
        }
    }

    /**
     * Opens the URL, casts its content to an InputStream and decodes it with
     * Drawable.createFromStream; use closes the stream afterwards. A null or malformed url, a
     * network or I/O error, or content that is not an InputStream all land in the catch and give
     * null. The network read happens on the calling thread.
     */
    fun imageUrlToDrawable(url: String?): Drawable? {
        return try {
            (URL(url).getContent() as InputStream).use { Drawable.createFromStream(it, "src name") }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads only the created-at column of every trip event row. It builds a TripEvent.Empty from
     * that Unix-seconds value and calls its fromDB with the helper, so each row costs that extra
     * call. No sort order is passed, so the list follows the database's row order, and an empty
     * table gives an empty list.
     */
    fun fetchAllTripEventsFromDataBase(dbHelper: DbHelper): List<TripEvent> {
        val tripEventTable = TripEventTable()
        val tripEventCursor = dbHelper.readDBTable(
            tripEventTable,
            arrayOf(
                tripEventTable.COLUMN_NAME_CREATED_AT,
            ),
            null,
            null,
            null,
        )

        val tripEventArrayList = arrayListOf<TripEvent>()
        with(tripEventCursor) {
            while (moveToNext()) {
                val unixSeconds = getLong(getColumnIndexOrThrow(tripEventTable.COLUMN_NAME_CREATED_AT))
                val tripEvent = TripEvent.Empty(unixSeconds)
                tripEvent.fromDB(dbHelper)
                tripEventArrayList.add(tripEvent)
            }
        }
        tripEventCursor.close()
        return tripEventArrayList
    }

    /**
     * Returns null when the trip table has no rows. Otherwise it builds only the first row's trip,
     * attaches its actions and their children, and then calls fromDB on the trip. Any further trip
     * rows are ignored, and which row comes first depends on the unsorted query.
     */
    fun fetchFirstTripFromDataBase(dbHelper: DbHelper): Trip? {
        val tripTable = TripTable()
        val tripCursor = dbHelper.readDBTable(
            tripTable,
            arrayOf(
                BaseColumns._ID,
            ),
            null,
            null,
            null,
        )

        var trip: Trip? = null
        with(tripCursor) {
            // The break right after the first assignment means at most one row is read.
            while (moveToNext()) {
                trip = Trip.Empty(UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))))
                break
            }
        }
        tripCursor.close()
        if (trip != null) {
            val tripActionTable = TripActionTable()
            // The selection inlines the trip id in quotes, so it matches rows whose trip id column
            // holds the UUID's text form.
            val tripActionCursor = dbHelper.readDBTable(
                tripActionTable,
                arrayOf(
                    BaseColumns._ID,
                    tripActionTable.COLUMN_NAME_TYPE,
                    tripActionTable.COLUMN_NAME_ORDER_ACTION_ID,
                    tripActionTable.COLUMN_NAME_TASK_ID,
                ),
                "${tripActionTable.COLUMN_NAME_TRIP_ID} = '${trip!!.id}'",
                null,
                null,
            )
            val tripActionArrayList = arrayListOf<TripAction>()
            with(tripActionCursor) {
                while (moveToNext()) {
                    var orderActionId: UUID? = null
                    var taskId: UUID? = null
                    // The text "null" is treated as an absent id and leaves the variable null. Any
                    // other value, including a SQL NULL read back as a Kotlin null, goes to
                    // UUID.fromString, which throws unless the value is a valid UUID string. The
                    // task id check below follows the same rule.
                    if (getString(getColumnIndexOrThrow(tripActionTable.COLUMN_NAME_ORDER_ACTION_ID)) != "null") {
                        orderActionId = UUID.fromString(getString(getColumnIndexOrThrow(tripActionTable.COLUMN_NAME_ORDER_ACTION_ID)))
                    }
                    if (getString(getColumnIndexOrThrow(tripActionTable.COLUMN_NAME_TASK_ID)) != "null") {
                        taskId = UUID.fromString(getString(getColumnIndexOrThrow(tripActionTable.COLUMN_NAME_TASK_ID)))
                    }
                    tripActionArrayList.add(
                        TripAction.Empty(
                            UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))),
                            trip!!.id,
                            TripActionType.fromString(getString(getColumnIndexOrThrow(tripActionTable.COLUMN_NAME_TYPE))),
                            orderActionId,
                            taskId,
                        ),
                    )
                }
            }
            tripActionCursor.close()

            // TaskAction -> Task
            // OrderAction -> OrderLines -> ShippingUnits
            //             -> Addresses
            //             -> Attributes
            //             -> ShippingUnits
            tripActionArrayList.forEach { tripAction ->
                when (tripAction.type?.string) {
                    // Actions whose type string equals that of TripActionType.Stop() are loaded as
                    // order actions. Every other type, including an action whose type is null,
                    // takes the task branch.
                    TripActionType.Stop().string -> {
                        // OrderAction
                        val orderActionTable = OrderActionTable()
                        // Looks up the order action by the action's order_action_id. If no row
                        // matches, orderAction is not assigned here. If it is then null, the
                        // queries below interpolate it as the text null in their selections.
                        val orderActionCursor = dbHelper.readDBTable(
                            orderActionTable,
                            arrayOf(
                                BaseColumns._ID,
                            ),
                            "${BaseColumns._ID} = '${tripAction.order_action_id}'",
                            null,
                            null,
                        )
                        with(orderActionCursor) {
                            while (moveToNext()) {
                                tripAction.orderAction = OrderAction.Empty(UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))))
                                break
                            }
                        }
                        orderActionCursor.close()

                        // OrderLine
                        val orderLineTable = OrderLineTable()
                        // Order lines are matched through their order action id column to the
                        // order action just loaded.
                        val orderLineCursor = dbHelper.readDBTable(
                            orderLineTable,
                            arrayOf(
                                BaseColumns._ID,
                            ),
                            "${orderLineTable.COLUMN_NAME_ORDER_ACTION_ID} = '${tripAction.orderAction?.id}'",
                            null,
                            null,
                        )
                        val orderLineArrayList = arrayListOf<OrderLine>()
                        with(orderLineCursor) {
                            while (moveToNext()) {
                                orderLineArrayList.add(
                                    OrderLine.Empty(
                                        UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))),
                                        tripAction.orderAction?.id,
                                    ),
                                )
                            }
                        }
                        orderLineCursor.close()

                        // ShippingUnit
                        orderLineArrayList.forEach { orderLine ->
                            val shippingUnitTable = ShippingUnitTable()
                            // Runs one query per order line. It collects the units that point at
                            // that line, builds them with a null order action id, and stores the
                            // list on the line itself.
                            val shippingUnitCursor = dbHelper.readDBTable(
                                shippingUnitTable,
                                arrayOf(
                                    BaseColumns._ID,
                                ),
                                "${shippingUnitTable.COLUMN_NAME_ORDER_LINE_ID} = '${orderLine.id}'",
                                null,
                                null,
                            )
                            val shippingUnitArrayList = arrayListOf<ShippingUnit>()
                            with(shippingUnitCursor) {
                                while (moveToNext()) {
                                    shippingUnitArrayList.add(
                                        ShippingUnit.Empty(
                                            UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))),
                                            null,
                                            orderLine.id,
                                        ),
                                    )
                                }
                            }
                            shippingUnitCursor.close()
                            orderLine.shipping_units = shippingUnitArrayList
                        }

                        // Address
                        val addressTable = AddressTable()
                        val addressCursor = dbHelper.readDBTable(
                            addressTable,
                            arrayOf(
                                BaseColumns._ID,
                            ),
                            "${addressTable.COLUMN_NAME_ORDER_ACTION_ID} = '${tripAction.orderAction?.id}'",
                            null,
                            null,
                        )
                        val addressArrayList = arrayListOf<Address>()
                        with(addressCursor) {
                            while (moveToNext()) {
                                addressArrayList.add(
                                    Address.Empty(
                                        UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))),
                                    ),
                                )
                            }
                        }
                        addressCursor.close()

                        // ShippingUnit
                        val shippingUnitTable = ShippingUnitTable()
                        // This query is separate from the per-line one above. It takes units
                        // linked directly to the order action and builds them with the order
                        // action id and a null order line id.
                        val shippingUnitCursor = dbHelper.readDBTable(
                            shippingUnitTable,
                            arrayOf(
                                BaseColumns._ID,
                            ),
                            "${shippingUnitTable.COLUMN_NAME_ORDER_ACTION_ID} = '${tripAction.orderAction?.id}'",
                            null,
                            null,
                        )
                        val shippingUnitArrayList = arrayListOf<ShippingUnit>()
                        with(shippingUnitCursor) {
                            while (moveToNext()) {
                                shippingUnitArrayList.add(
                                    ShippingUnit.Empty(
                                        UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))),
                                        tripAction.orderAction?.id,
                                        null,
                                    ),
                                )
                            }
                        }
                        shippingUnitCursor.close()

                        // Attributes
                        val attributeTable = AttributeTable()
                        val attributeCursor = dbHelper.readDBTable(
                            attributeTable,
                            arrayOf(
                                BaseColumns._ID,
                            ),
                            "${attributeTable.COLUMN_NAME_ORDER_ACTION_ID} = '${tripAction.orderAction?.id}'",
                            null,
                            null,
                        )
                        val attributeArrayList = arrayListOf<Attribute>()
                        with(attributeCursor) {
                            while (moveToNext()) {
                                attributeArrayList.add(
                                    Attribute.Empty(
                                        UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))),
                                    ),
                                )
                            }
                        }
                        attributeCursor.close()

                        // The four child lists are attached only after all their queries have run.
                        // If orderAction is null, the safe calls skip these assignments and the
                        // lists built above are not kept.
                        tripAction.orderAction?.orderLines = orderLineArrayList
                        tripAction.orderAction?.addresses = addressArrayList
                        tripAction.orderAction?.shipping_units = shippingUnitArrayList
                        tripAction.orderAction?.attributes = attributeArrayList
                    }
                    else -> {
                        // Task
                        val taskTable = TaskTable()
                        val taskCursor = dbHelper.readDBTable(
                            taskTable,
                            arrayOf(
                                BaseColumns._ID,
                            ),
                            "${BaseColumns._ID} = '${tripAction.task_id}'",
                            null,
                            null,
                        )
                        // Unlike the order action lookup, this loop has no break, so if several
                        // rows matched, the last one read would become the task.
                        with(taskCursor) {
                            while (moveToNext()) {
                                tripAction.task = Task.Empty(UUID.fromString(getString(getColumnIndexOrThrow(BaseColumns._ID))))
                            }
                        }
                        taskCursor.close()
                    }
                }
            }
            // Actions are attached before fromDB is called, so the trip already holds them when
            // that call runs.
            trip!!.actions = tripActionArrayList
            trip!!.fromDB(dbHelper)
        }
        return trip
    }

    /**
     * Counts shipping units per type code over each action's getAllShippingUnits result, skipping
     * units whose type code is null. For example, two actions with codes [A, A] and [B, A] give
     * {A=3, B=1}, and an empty input list gives an empty map.
     */
    fun getTypeQuantitiesFromOrderActions(orderActions: ArrayList<OrderAction>): HashMap<String, Int> {
        val quantities = HashMap<String, Int>()
        orderActions.forEach { orderAction ->
            orderAction.getAllShippingUnits().forEach { shippingUnitInOrder ->
                shippingUnitInOrder.type_code?.let {
                    quantities[it] = (quantities[it] ?: 0) + 1
                }
            }
        }
        return quantities
    }
}
