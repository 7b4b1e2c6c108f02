/*
 * Names the kind of a trip action, with a stored code in string and a display label in word;
 * fromString turns the stored code back into a type and the Creator restores both fields from a
 * parcel.
 */
package com.belratro.delivery.models

import android.os.Parcel
import android.os.Parcelable

open class TripActionType(
        val string: String,
        val word: String
) : Parcelable {

    class Stop : TripActionType("stop", "Stop")
    class Task : TripActionType("task", "Task")

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.string)
        dest.writeString(this.word)
    }

    class Creator : Parcelable.Creator<TripActionType> {
        /**
         * Unparcelled values are plain TripActionType instances, not Stop or Task, so compare them
         * by string rather than by class.
         */
        override fun createFromParcel(source: Parcel): TripActionType = TripActionType(
                source.readString()!!,
                source.readString()!!
        )

        override fun newArray(size: Int): Array<TripActionType?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TripActionType> = Creator()

        /**
         * Only "stop" and "task" are known; any other text gives null.
         */
        fun fromString(s: String) : TripActionType? {
            if (s == "stop") {
                return Stop()
            }
            else if (s == "task") {
                return Task()
            }

            return null
        }
    }
}
