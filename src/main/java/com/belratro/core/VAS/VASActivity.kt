/*
 * Models one VAS activity tied to an order or an order line. fromJson builds it from a server JSON
 * object, and it is passed between Android components as a Parcelable. fromJson reads flat keys
 * such as type__code and converts the trigger and value type through their enums' fromString.
 * Empty or "null" order references become null UUIDs. writeToParcel and CREATOR must handle the
 * nine fields in the same order, with the enums carried as their constant names.
 */
package com.belratro.core.VAS

import android.os.Parcel
import android.os.Parcelable
import com.belratro.core.StringUtils
import java.util.UUID
import org.json.JSONObject

class VASActivity(val id: UUID, var value: String, val typeCode: String, val typeDescription: String,
                  val typeType: VASValueType, val typeTrigger: VASTrigger, val typeID: UUID,
                  val orderActionID: UUID?, val orderLineID: UUID?): Parcelable {

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<VASActivity> = object : Parcelable.Creator<VASActivity> {
            // Reads fields in exactly the order writeToParcel writes them. The enums are restored
            // with valueOf on the constant name, such as "BEFORE", not on the lowercase toString
            // form.
            override fun createFromParcel(parcel: Parcel) = VASActivity(
                parcel.readSerializable() as UUID, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                    VASValueType.valueOf(parcel.readString()!!), VASTrigger.valueOf(parcel.readString()!!),
                    parcel.readSerializable() as UUID, parcel.readSerializable() as UUID?, parcel.readSerializable() as UUID?
            )

            override fun newArray(size: Int) = arrayOfNulls<VASActivity>(size)
        }

        /**
         * Returns null when the trigger is missing or is neither before nor after; an unknown
         * value type instead falls back to TEXT.
         */
        fun fromJson(json: JSONObject): VASActivity? {
            val trigger = VASTrigger.fromString(json.optString("type__trigger")) ?: return null
            // A missing or malformed id makes UUID.fromString throw IllegalArgumentException,
            // which is not caught here, and the same holds for type__id.
            val id = UUID.fromString(json.optString("id"))
            val typeCode = json.optString("type__code")
            val typeDescription = json.optString("type__description")
            val value = json.optString("value")
            val type = VASValueType.fromString(json.optString("type__type"))
            // optString yields "" for a missing key, and nullToEmpty also clears blanks and the
            // text "null", so emptyToNull leaves a real null for any absent reference.
            val orderActionString = StringUtils.emptyToNull(StringUtils.nullToEmpty(json.optString("order_action")))
            val orderAction = if (orderActionString != null) UUID.fromString(orderActionString) else null
            val orderLineString = StringUtils.emptyToNull(StringUtils.nullToEmpty(json.optString("order_line")))
            val orderLine = if (orderLineString != null) UUID.fromString(orderLineString) else null
            val typeID = UUID.fromString(json.optString("type__id"))

            return VASActivity(id, value, typeCode, typeDescription, type, trigger, typeID, orderAction, orderLine)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(id)
        parcel.writeString(value)
        parcel.writeString(typeCode)
        parcel.writeString(typeDescription)
        parcel.writeString(typeType.name)
        parcel.writeString(typeTrigger.name)
        parcel.writeSerializable(typeID)
        // The nullable UUIDs go through writeSerializable, matching the nullable casts in
        // createFromParcel.
        parcel.writeSerializable(orderActionID)
        parcel.writeSerializable(orderLineID)
    }

}
