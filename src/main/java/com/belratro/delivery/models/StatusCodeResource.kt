/*
 * Lists the three record kinds a status code can belong to, each mapped to a lowercase key and
 * back.
 */
package com.belratro.delivery.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
enum class StatusCodeResource: Parcelable {
    TRANSPORT, SHIPPINGUNIT, TRIP;

    override fun toString(): String {
        return when (this) {
            TRANSPORT -> "transport"
            SHIPPINGUNIT -> "shippingunit"
            TRIP -> "trip"
        }
    }

    companion object {
        fun fromString(value: String): StatusCodeResource? {
            // Matching ignores case, so "TRIP" and "trip" both give TRIP, and unknown text gives
            // null.
            return when (value.lowercase()) {
                "transport" -> TRANSPORT
                "shippingunit" -> SHIPPINGUNIT
                "trip" -> TRIP
                else -> null
            }
        }
    }
}
