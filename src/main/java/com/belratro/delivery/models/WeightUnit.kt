/*
 * Describes a weight unit by a key, a display name and how many grams one unit holds. A fixed
 * table of six units is searched by key. The Parcel form writes the three fields in the same order
 * that CREATOR reads them back.
 */
package com.belratro.delivery.models

import android.os.Parcel
import android.os.Parcelable

class WeightUnit(private val key: String, private val name: String, val factorToGrams: Double) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WeightUnit> {
            override fun createFromParcel(parcel: Parcel): WeightUnit {
                // The read order must match the write order in writeToParcel: key, name, then
                // factor.
                return WeightUnit(parcel.readString()!!, parcel.readString()!!, parcel.readDouble())
            }

            override fun newArray(size: Int): Array<WeightUnit?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The factor converts a quantity to grams by multiplying. For example, 2 POUNDS is 2 ×
         * 453.59 = 907.18 grams.
         */
        val types: Array<WeightUnit> = arrayOf(
            WeightUnit("GRAMS", "Grams", 1.0),
            WeightUnit("KILOGRAMS", "Kilograms", 1000.0),
            WeightUnit("OUNCES", "Ounces", 28.3495),
            WeightUnit("POUNDS", "Pounds", 453.59),
            WeightUnit("STONES","Stones", 6350.3),
            WeightUnit("TONNES", "Tonnes", 1000000.0)
        )

        fun fromString(string: String): WeightUnit {
            // The match is case-sensitive and by key only. An unknown key makes first throw
            // NoSuchElementException.
            return WeightUnit.types.first { it.key == string }
        }
    }

    override fun toString(): String {
        // Returning the key means fromString(unit.toString()) finds the matching table entry
        // again.
        return key
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(key)
        out.writeString(name)
        out.writeDouble(factorToGrams)
    }

}
