/*
 * Defines the action kinds an order action can have, each carrying a stored key, a one-letter code
 * and a display word. fromString maps a stored key to a fresh instance of its subclass. CREATOR
 * reads the three strings back from a parcel and then swaps in that subclass when the key is
 * known.
 */
package com.belratro.delivery.models

import android.os.Parcel
import android.os.Parcelable

open class OrderActionType(
    val string: String,
    val letter: String,
    val word: String,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(string)
        p.writeString(letter)
        p.writeString(word)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderActionType> =
            object : Parcelable.Creator<OrderActionType> {
                // Reads the fields in write order. A null string throws NullPointerException here.
                // A known key comes back as its own subclass.
                override fun createFromParcel(p: Parcel) = OrderActionType(
                    p.readString()!!,
                    p.readString()!!,
                    p.readString()!!,
                ).let { fromString(it.string) ?: it }

                override fun newArray(size: Int): Array<OrderActionType?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Matching is exact and case-sensitive. Each call builds a new instance, so compare kinds
         * with `is` or by string, not by reference.
         */
        fun fromString(value: String): OrderActionType? {
            return when (value) {
                "transport_collection" -> TransportCollection()
                "transport_delivery" -> TransportDelivery()
                else -> null
            }
        }
    }

    /**
     * Key, letter and word are fixed here.
     */
    class TransportCollection : OrderActionType("transport_collection", "A", "Afhaling")

    class TransportDelivery : OrderActionType("transport_delivery", "L", "Levering")
}
