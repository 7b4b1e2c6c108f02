/*
 * Lists the three kinds of trip event and lets them travel in a Parcel. Only the constant's name
 * is written, and CREATOR rebuilds the constant from that name with valueOf.
 */
package com.belratro.delivery.models

import android.os.Parcel
import android.os.Parcelable

enum class TripEventType : Parcelable {
    LOCATION_CHANGE, ORDERACTION_BEGIN, ORDERACTION_END;

    /**
     * Each branch returns exactly the constant's name, so the result matches what writeToParcel
     * stores and what fromString accepts.
     */
    override fun toString(): String {
        return when (this) {
            LOCATION_CHANGE -> "LOCATION_CHANGE"
            ORDERACTION_BEGIN -> "ORDERACTION_BEGIN"
            ORDERACTION_END -> "ORDERACTION_END"
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TripEventType> {
            override fun createFromParcel(parcel: Parcel): TripEventType {
                // valueOf throws on an unknown name. A null string fails at the !! check.
                return TripEventType.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<TripEventType?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Unlike valueOf, this returns null for an unknown value instead of throwing.
         */
        fun fromString(value: String): TripEventType? {
            // Matching ignores case, so "location_change" gives LOCATION_CHANGE.
            return when(value.uppercase()) {
                "LOCATION_CHANGE" -> LOCATION_CHANGE
                "ORDERACTION_BEGIN" -> ORDERACTION_BEGIN
                "ORDERACTION_END" -> ORDERACTION_END
                else -> null
            }
        }
    }

}
