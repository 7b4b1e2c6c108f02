/*
 * Names the kind of value a VAS activity holds, with toString giving the JSON type names.
 * fromString matches them case-insensitively and falls back to TEXT for unknown or empty input, so
 * it never returns null.
 */
package com.belratro.core.VAS

import java.util.Locale

enum class VASValueType {
        TEXT {
            override fun toString() = "string"
        },
        BOOLEAN {
            override fun toString() = "boolean"
        },
        NUMERICAL {
            override fun toString() = "float"
        };

        companion object {
            fun fromString(value: String): VASValueType {
                return when (value.lowercase(Locale.ROOT)) {
                    "string" -> TEXT
                    "boolean" -> BOOLEAN
                    "float" -> NUMERICAL
                    else -> TEXT
                }
            }
        }
}
