package com.belratro.delivery.models

import android.content.ContentValues
import android.os.Parcelable

import com.belratro.delivery.utils.Converters
import com.belratro.delivery.utils.DbHelper
import com.belratro.delivery.utils.tables.StatusCodeTable

import java.util.UUID

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

import org.json.JSONException
import org.json.JSONObject

@Parcelize
open class StatusCode(var id: UUID?, var code: String?, var description: String?, var url: String?, var resource: StatusCodeResource?) :
    Parcelable, StorableModelInterface {
    // STORABLE MODEL INTERFACE
    @IgnoredOnParcel
    override val table = StatusCodeTable()

    /**
     * The resource is stored through its toString, the lowercase text that
     * StatusCodeResource.fromString reads back in fromDB.
     */
    override fun getContentValues(): ContentValues {
        return ContentValues().apply {
            put("_id", this@StatusCode.id?.toString())
            put(table.COLUMN_NAME_CODE, code)
            put(table.COLUMN_NAME_DESCRIPTION, description)
            put(table.COLUMN_NAME_URL, url)
            put(table.COLUMN_NAME_RESOURCE, this@StatusCode.resource.toString())
        }
    }

    /**
     * Rows are matched by code and resource, not _id, so an Empty model with no id can still find
     * its record.
     */
    override fun getUniqueWhere(): String {
        // Quotes inside the code are doubled so they stay part of the SQL literal
        val escapedCode = "${getContentValues().get(table.COLUMN_NAME_CODE)}".replace("'", "''")
        // The resource needs no escaping here because its text is always one of the fixed enum
        // names.
        return "${table.COLUMN_NAME_CODE} = '${escapedCode}' AND ${table.COLUMN_NAME_RESOURCE} = '${getContentValues().get(table.COLUMN_NAME_RESOURCE)}'"
    }

    override fun fromDB(dbHelper: DbHelper) {
        val cursor = getCursor(dbHelper)

        with(cursor) {
            // Only the first matching row is read; with no match every field keeps its current
            // value.
            if (moveToNext()) {
                // UUID.fromString throws IllegalArgumentException if the stored _id is not a valid
                // UUID; a null _id, stored for a code without one, reads back as null.
                id = getString(getColumnIndexOrThrow("_id"))?.let { UUID.fromString(it) }
                code = getString(getColumnIndexOrThrow(table.COLUMN_NAME_CODE))
                description = getString(getColumnIndexOrThrow(table.COLUMN_NAME_DESCRIPTION))
                url = getString(getColumnIndexOrThrow(table.COLUMN_NAME_URL))
                val res = getString(getColumnIndexOrThrow(table.COLUMN_NAME_RESOURCE))
                // Unrecognised resource text yields a null resource rather than an exception.
                resource = StatusCodeResource.fromString(res)
            }
        }
        cursor.close()
    }

    override fun toString(): String {
        return "${code} - ${description}"
    }

    companion object {
        /**
         * Returns a Status Code object from a json object
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject, resource: StatusCodeResource): StatusCode {
            val jsonTranslations = json.optJSONArray("translations")
            var description = ""
            // With no or an empty translations array the description stays an empty string.
            if(jsonTranslations != null && jsonTranslations.length() != 0) {
                val translation = Converters.getTranslationFromJson(jsonTranslations)
                // Throws NullPointerException if getTranslationFromJson finds no translation in a
                // non-empty array.
                description = translation!!.optString("description")
            }

            // A missing or malformed "id" makes UUID.fromString throw IllegalArgumentException,
            // not the declared JSONException.
            val id = UUID.fromString(json.optString("id"))
            return StatusCode(
                id = id,
                code = json.optString("code"),
                description = description,
                url = json.optString("url"),
                resource = resource
            )
        }
    }

    /**
     * Empty model for when a record still has to be created
     * in the database. The more `required` a field is to label the
     * record, the more it should conform to a remote id or a key.
     * In this case, resource and code.
     */
    class Empty(code: String, resource: StatusCodeResource) : StatusCode(null, code, null, null, resource)
}
