/*
 * Keeps a local table of status codes in step with the server and reads it back by resource. A
 * reload wipes the table, then starts asynchronous paginated GET requests for the three resources.
 * Each page's results are parsed and upserted, and the next-page link is followed by a recursive
 * call. Because the requests are asynchronous, reloadStatusCodes returns before any data is
 * stored, and reads made right after it may see an empty table. sendSelectedStatusCode separately
 * posts a chosen code and description to an object's add_status endpoint.
 */
package com.belratro.delivery.utils

import android.app.Activity
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.android.volley.VolleyError
import com.belratro.core.Http
import com.belratro.delivery.R
import com.belratro.delivery.models.StatusCode
import com.belratro.delivery.models.StatusCodeResource
import com.belratro.delivery.utils.tables.StatusCodeTable
import org.json.JSONObject

object StatusCodesUtil {

    /**
     * The clear runs synchronously before any request is queued, so the three fetch chains fill an
     * empty table, in whatever order their responses arrive.
     */
    fun reloadStatusCodes(activity: Activity, sharedPref: SharedPreferences, dbHelper: DbHelper) {
        clearStatusCodes(dbHelper)
        getStatusCodes(activity, sharedPref, dbHelper, StatusCodeResource.TRANSPORT)
        getStatusCodes(activity, sharedPref, dbHelper, StatusCodeResource.SHIPPINGUNIT)
        getStatusCodes(activity, sharedPref, dbHelper, StatusCodeResource.TRIP)
    }

    /**
     * The read has two phases: the query gathers only the codes for this resource, then, after the
     * cursor is closed, each placeholder loads its own row through fromDB. If no rows match, an
     * empty list is returned.
     */
    fun getStatusCodesFromLocalDB(dbHelper: DbHelper, resource: StatusCodeResource): ArrayList<StatusCode> {
        val dbTable = StatusCodeTable()
        val cursor = dbHelper.readDBTable(
            dbTable,
            arrayOf(dbTable.COLUMN_NAME_CODE),
            "${dbTable.COLUMN_NAME_RESOURCE} = '$resource'",
            null,
            null
        )
        val statusCodes = ArrayList<StatusCode>()
        with(cursor) {
            while (moveToNext()) {
                val code = getString(getColumnIndexOrThrow(dbTable.COLUMN_NAME_CODE))
                statusCodes += StatusCode.Empty(code, resource)
            }
        }
        // The cursor is released before fromDB issues further queries through the same helper.
        cursor.close()

        for (statusCode in statusCodes) {
            statusCode.fromDB(dbHelper)
        }

        return statusCodes
    }

    private fun clearStatusCodes(dbHelper: DbHelper) {
        val statusCodeDbTable = StatusCodeTable()

        dbHelper.clearSingleDB(statusCodeDbTable)
    }

    private fun getStatusCodes(activity: Activity, sharedPref: SharedPreferences, dbHelper: DbHelper, resource: StatusCodeResource) {
        val rootURL = sharedPref.getString(activity.getString(R.string.belratro_root_url), null)
        // The resource value becomes the resources__resource filter, so each call fetches only
        // that resource's codes.
        val fetchUrl = "$rootURL/api/v1/generic/status/?resources__resource=$resource"

        fetchMoreCodes(activity, resource, dbHelper, Uri.parse(fetchUrl).toString())
    }

    private fun fetchMoreCodes(activity: Activity, resource: StatusCodeResource, dbHelper: DbHelper, fetchUrl: String) {
        // The empty-page path and the network-error path share this function, but a toast appears
        // only when there is a real VolleyError, so an empty page ends with no message.
        fun onFetchFail(error: VolleyError?) {
            if (error != null) {
                val toast = Toast.makeText(activity, String.format(activity.getString(Http.getErrorMsg(error)), "Status codes"), Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        Http.makeApiGETRequest(
            activity,
            fetchUrl,
            { listData ->
                val categoryResults = listData.optJSONArray("results")
                // A missing or empty results array skips parsing, but the pagination block below
                // is still read.
                if (categoryResults == null || categoryResults.length() == 0) {
                    onFetchFail(null)
                } else {
                    val statusCodes: ArrayList<StatusCode> = ArrayList()
                    for (i in 0 until categoryResults.length()) {
                        val statusCodeJson = categoryResults.getJSONObject(i)
                        val statusCode = StatusCode.fromJson(statusCodeJson, resource)
                        // Entries that fromJson cannot turn into a StatusCode come back as null
                        // and are dropped.
                        if (statusCode != null) statusCodes.add(statusCode)
                    }
                    // Upserting means a code that is received twice overwrites its row instead of
                    // duplicating it.
                    statusCodes.forEach { it.upsertInDB(dbHelper) }
                }

                // Follow the pagination link until the server reports no further page
                val pagination = listData.optJSONObject("pagination")!!
                // optString gives "" when the key is absent and the text "null" when the value is
                // JSON null, so both cases are checked below.
                val newURL = pagination.optString("next")
                // Each page starts at most one follow-up request, so the pages of a resource are
                // fetched one after another.
                if (newURL.isNotEmpty() && newURL != "null") fetchMoreCodes(activity, resource, dbHelper, newURL)
            },
            { onFetchFail(it) }
        )
    }

    /**
     * The url must end with a slash, because add_status/ is appended directly: for example,
     * "trips/5/" becomes "trips/5/add_status/".
     */
    fun sendSelectedStatusCode(activity: Activity, statusCode: String, description: String, url: String) {
        val putData = JSONObject()
        putData.put("type", statusCode)
        putData.put("description", description)

        Http.makeApiPOSTRequest(
            activity,
            "${url}add_status/",
            putData,
            {
                // A successful response is only logged and changes no local state.
                Log.d("BABELLOG", it.toString())
            },
            {
                val toast =
                    Toast.makeText(activity, activity.getString(R.string.status_code_upload_failed), Toast.LENGTH_SHORT)
                toast.show()
            }
        )
    }
}
