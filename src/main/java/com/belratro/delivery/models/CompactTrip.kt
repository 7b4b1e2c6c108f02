/*
 * Carries a trip's id and number between JSON and Android Parcels, without the database support
 * the other models have.
 */
package com.belratro.delivery.models

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import org.json.JSONObject

class CompactTrip (
    val id: UUID,
    val number: Int
) : Parcelable {
    companion object {
        /**
         * optInt turns a missing number into 0; the id must parse as a UUID.
         */
        fun fromJson(json: JSONObject): CompactTrip {
            return CompactTrip(
                id = UUID.fromString(json.optString("id")),
                number = json.optInt("number")
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CompactTrip> = object : Parcelable.Creator<CompactTrip> {
            override fun createFromParcel(param: Parcel): CompactTrip {
                // Reads the UUID and then the int, the order writeToParcel uses; the non-null cast
                // fails if a null id was read.
                return CompactTrip(
                    param.readSerializable() as UUID,
                    param.readInt()
                )
            }

            override fun newArray(size: Int): Array<CompactTrip?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(id)
        out.writeInt(number)
    }
}
