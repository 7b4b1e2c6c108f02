/*
 * Names when a VAS activity applies, before or after. toString gives lowercase values matching the
 * JSON trigger field, toStringLocalized gives display labels, and fromString matches
 * case-insensitively and returns null for anything else.
 */
package com.belratro.core.VAS

import android.content.Context
import com.belratro.core.R
import java.util.Locale

enum class VASTrigger {
    BEFORE {
        override fun toString() = "before"
    },
    AFTER {
        override fun toString() = "after"
    };

    fun toStringLocalized(context: Context): String {
        return when (this) {
            BEFORE -> context.getString(R.string.before)
            AFTER -> context.getString(R.string.after)
        }
    }

    companion object {
        fun fromString(value: String) : VASTrigger? {
            return when (value.lowercase(Locale.ROOT)) {
                "before" -> BEFORE
                "after" -> AFTER
                else -> null
            }
        }
    }
}
