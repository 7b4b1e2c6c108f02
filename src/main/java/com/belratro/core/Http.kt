/*
 * Sends authenticated JSON GET and POST calls through one shared Volley request queue and maps
 * Volley errors to string resources. init must run first: it creates the queue and opens the
 * preferences that the one-argument getHeaders reads the token from. Each request method builds an
 * anonymous JsonObjectRequest whose headers come from getHeaders, sets a retry policy and adds the
 * request to the queue. The asynchronous calls report through callbacks, while the synchronous GET
 * blocks on a future. uploadImage builds a POST body from a base64 image and reports the outcome
 * with toasts.
 */
package com.belratro.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

object Http {
    lateinit var queue: RequestQueue
    private lateinit var sharedPref: SharedPreferences
    /**
     * Per-attempt timeout used by both GET methods; the POST method uses its own fixed 15000 ms
     * instead.
     */
    private var DEFAULT_TIMEOUT_MS = 25000

    fun init(context: Context) {
        queue = Volley.newRequestQueue(context)
        sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
    }

    /**
     * Maps an error subclass to a string resource id. In Volley, NoConnectionError extends
     * NetworkError, so the first branch already matches it; both give the same message.
     */
    fun getErrorMsg(error: VolleyError): Int {
        return when(error) {
            is NetworkError -> R.string.request_error_network
            is NoConnectionError -> R.string.request_error_network
            is ServerError -> R.string.request_error_server
            is AuthFailureError -> R.string.request_error_auth
            is ParseError -> R.string.request_error_parse
            is TimeoutError -> R.string.request_error_timeout
            else -> R.string.request_error_unknown
        }
    }

    /**
     * Takes the preferences as a parameter, so it does not depend on init having run. If no token
     * is saved, the string template renders the null as the text null.
     */
    fun getHeaders(context: Context, sharedPref: SharedPreferences): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val token =
                sharedPref.getString(context.getString(R.string.saved_token_key), null)
        headers["Authorization"] = "Token $token"
        headers["Content-Type"] = "application/json"
        return headers
    }

    /**
     * Reads the token from the preferences opened in init, so it needs init to have run first.
     */
    fun getHeaders(context: Context): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val token =
                sharedPref.getString(context.getString(R.string.saved_token_key), null)
        headers["Authorization"] = "Token $token"
        headers["Content-Type"] = "application/json"
        return headers
    }

    fun makeApiGETRequest(
            context: Context,
            url: String,
            onSuccess: (data: JSONObject) -> Unit,
            onFailure: (error: VolleyError) -> Unit,
            onDone: () -> Unit = {}
    ) {
        // onDone runs after onSuccess or after onFailure, so it fires once for each completed
        // request, whatever the outcome.
        val listener = Response.Listener<JSONObject> { data ->
            onSuccess(data)
            onDone()
        }
        val listenerError = Response.ErrorListener { error ->
            onFailure(error)
            onDone()
        }
        val getRequest = object : JsonObjectRequest(
                Request.Method.GET, url, null,
                listener, listenerError
        ) {
            // Volley asks for headers when it sends the request, so the token is read at send
            // time, not when the request is built.
            override fun getHeaders(): Map<String, String> = Http.getHeaders(context)
        }
        // The timeout applies to each attempt, with Volley's default retry count and backoff
        // multiplier.
        getRequest.retryPolicy = DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(getRequest)
    }

    /**
     * Blocks the calling thread until the future completes. The future is completed from listeners
     * that Volley delivers on the main thread, so this must be called off the main thread.
     */
    fun makeSyncApiGETRequest(
            context: Activity,
            url: String,
            onFailure: (error: VolleyError) -> Unit
    ): JSONObject? {
        val future = RequestFuture.newFuture<JSONObject>()
        // The future is the success listener. On error it is completed with the error, so get
        // throws and the method returns null, and onFailure is posted to the UI thread.
        val listenerError = Response.ErrorListener { error ->
            future.onErrorResponse(error)
            context.runOnUiThread { onFailure(error) }
        }
        val getRequest = object : JsonObjectRequest(
                Request.Method.GET, url,
                null, future, listenerError) {

            override fun getHeaders(): Map<String, String> = Http.getHeaders(context)
        }
        getRequest.retryPolicy = DefaultRetryPolicy(
                DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(getRequest)
        // Any exception from get, including the wrapped VolleyError or an interruption, becomes
        // null. Error details reach the caller only through onFailure.
        return try {
            future.get()
        } catch (e: Exception) {
            null
        }
    }

    fun makeApiPOSTRequest(
            context: Context,
            url: String,
            data: JSONObject,
            onSuccess: (data: JSONObject) -> Unit,
            onFailure: (error: VolleyError) -> Unit,
            onDone: () -> Unit = {}
    ) {
        val listener = Response.Listener<JSONObject> { result ->
            onSuccess(result)
            onDone()
        }
        val listenerError = Response.ErrorListener { error ->
            onFailure(error)
            onDone()
        }
        val postRequest = object : JsonObjectRequest(
                Request.Method.POST, url, data,
                listener, listenerError
        ) {
            override fun getHeaders(): Map<String, String> = Http.getHeaders(context)
        }
        // Uses a 15000 ms timeout rather than DEFAULT_TIMEOUT_MS.
        postRequest.retryPolicy = DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(postRequest)
    }

    fun uploadImage(
            context: Context,
            base64Image: String,
            url: String,
            type: String,
            onSuccess: ((data: JSONObject) -> Unit)? = null
    ) {
        // Only the payload is built on the IO dispatcher. The request runs on Volley's queue, and
        // its callbacks, which show the toasts, arrive on the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            var imageData = base64Image
            // Adds a data URI prefix when one is missing. For example, "abc" becomes
            // "data:image/png;base64,abc", while a string that already starts with "data:" is sent
            // unchanged.
            if (imageData.startsWith("data:").not()) {
                imageData = "data:image/png;base64,$imageData"
            }
            val postData = JSONObject().apply {
                put("file", imageData)
                put("type", type)
            }
            // A successful HTTP response can still carry an error field. optString returns an
            // empty string when the key is absent, so a non-empty value is shown as a toast and
            // onSuccess is skipped. On failure, the mapped message is formatted with "Server" as
            // its argument.
            Http.makeApiPOSTRequest(
                    context,
                    url, postData,
                    onSuccess = { data: JSONObject ->
                        val error = data.optString("error")
                        if (error.isNotEmpty()) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                        } else {
                            // The caller's onSuccess runs only after the success toast, and only
                            // when the body has no error field.
                            val msg = context.getString(R.string.successful_image_upload)
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            if (onSuccess != null) onSuccess(data)
                        }
                    },
                    onFailure = { error: VolleyError ->
                        val msg = context.getString(getErrorMsg(error))
                        val formattedMsg = String.format(msg, "Server")
                        Toast.makeText(context, formattedMsg, Toast.LENGTH_SHORT).show()
                    }
            )
        }
    }
}
