/*
 * Builds an OkHttp request from a URL, a method name, a header map and a body map, sends it
 * asynchronously, and turns every outcome into a plain map for the caller's WebServiceInterface.
 * callApi switches to the IO dispatcher, calls buildRequest and enqueues the call, so the result
 * usually arrives later on an OkHttp thread, after callApi has returned. Success maps come from
 * createResponse and failure maps from WebServiceError.getErrorResponse. The two shapes differ:
 * success puts JSONObject.NULL under "error", while failure puts it under "response" and uses a
 * "data" key inside "error". One lazily built client is shared by all calls on an instance.
 */
package com.ai.osmos.network

import android.util.Log
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.Constants
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Performs HTTP calls with OkHttp and reports the result to a [WebServiceInterface].
 */
class WebService {

    companion object {
        /**
         * Content type shared by the JSON bodies of POST and PUT requests.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    // Lazily created OkHttp client
    private val okHttpClient: OkHttpClient by lazy {
        // Connect and read timeouts come from Constants in milliseconds, while the write timeout
        // is fixed at 30000 ms, or 30 seconds. retryOnConnectionFailure lets OkHttp retry some
        // connection failures before onFailure is reached.
        OkHttpClient.Builder()
            .connectTimeout(Constants.CONNECT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(Constants.READ_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(30000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Makes an API call on the IO dispatcher and delivers the result to the callback.
     */
    internal suspend fun callApi(
        apiUrl: String,
        methodType: String,
        requestHeaders: Map<String, Any>? = null,
        requestBody: Map<String, Any>? = null,
        callback: WebServiceInterface
    ) = withContext(Dispatchers.IO) {
        // This try covers only building and enqueuing the request. Exceptions raised later inside
        // the OkHttp callbacks are handled there, not here.
        try {
            // Debug logging for requests
            if (ConfigManager.isDebugEnabled()) {
                // Only when debug is enabled, the full header and body maps are logged through
                // their toString form.
                Log.d("OSMOS", "OSMOS: API URL = $apiUrl")
                Log.d("OSMOS", "Api call Method = $methodType")
                Log.d("OSMOS", "Api parameters = $requestBody")
                Log.d("OSMOS", "Api headers = $requestHeaders")
            }

            // Throws IllegalArgumentException for an unsupported method, for a URL OkHttp cannot
            // parse, or for a header OkHttp rejects. The catch below reports all of these as
            // BAD_URL.
            val request = buildRequest(apiUrl, methodType, requestHeaders, requestBody)

            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Runs when no HTTP response was obtained. A timeout gets the fixed detail
                    // "Request timeout". Other errors pass e.message, and when that is null
                    // getErrorResponse falls back to the enum description.
                    when (e) {
                        is MalformedURLException -> {
                            callback.didFinish(
                                WebServiceError.getErrorResponse(WebServiceError.BAD_URL)
                            )
                        }
                        is SocketTimeoutException -> {
                            callback.didFinish(
                                WebServiceError.getErrorResponse(WebServiceError.BAD_RESPONSE, "Request timeout")
                            )
                        }
                        else -> {
                            callback.didFinish(
                                WebServiceError.getErrorResponse(WebServiceError.BAD_RESPONSE, e.message)
                            )
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseCode = response.code
                        // string() reads the whole body into memory and may be called only once,
                        // so it is read a single time here. A null body becomes "".
                        val responseBody = response.body?.string() ?: ""

                        // Status codes that carry no content
                        val noContentStatusCodes = setOf(204, 205, 304)

                        if (response.isSuccessful) {
                            // For example, a 204 reply yields status true, code 204 and data "".
                            // So does a 200 reply with an empty body.
                            if (noContentStatusCodes.contains(responseCode) || responseBody.isEmpty()) {
                                callback.didFinish(
                                    createResponse(true, responseCode, "", null)
                                )
                            } else {
                                // Data is the raw body text; it is not parsed as JSON.
                                callback.didFinish(
                                    createResponse(true, responseCode, responseBody, null)
                                )
                            }
                        } else {
                            // For example, a 404 reply with message "Not Found" gives the detail
                            // "HTTP 404: Not Found". The response body is dropped.
                            callback.didFinish(
                                WebServiceError.getErrorResponse(
                                    WebServiceError.BAD_STATUS,
                                    "HTTP $responseCode: ${response.message}"
                                )
                            )
                        }
                    } catch (e: JSONException) {
                        callback.didFinish(
                            WebServiceError.getErrorResponse(WebServiceError.FAILED_TO_DECODE_RESPONSE)
                        )
                    } catch (e: Exception) {
                        // Any other exception, such as an IOException while reading the body, is
                        // reported as BAD_RESPONSE.
                        callback.didFinish(
                            WebServiceError.getErrorResponse(WebServiceError.BAD_RESPONSE, e.message)
                        )
                    } finally {
                        // Closing in finally releases the connection on every path, including
                        // after a callback that throws.
                        response.close()
                    }
                }
            })

        } catch (e: Exception) {
            // These failures are reported from the IO dispatcher thread, not from an OkHttp
            // thread.
            when (e) {
                is IllegalArgumentException -> {
                    callback.didFinish(
                        WebServiceError.getErrorResponse(WebServiceError.BAD_URL)
                    )
                }
                is JSONException -> {
                    callback.didFinish(
                        WebServiceError.getErrorResponse(WebServiceError.INVALID_REQUEST)
                    )
                }
                else -> {
                    callback.didFinish(
                        WebServiceError.getErrorResponse(WebServiceError.BAD_RESPONSE, e.message)
                    )
                }
            }
        }
    }

    private fun buildRequest(
        apiUrl: String,
        methodType: String,
        requestHeaders: Map<String, Any>?,
        requestBody: Map<String, Any>?
    ): Request {
        // addHeader appends rather than replaces, so a caller-supplied Accept header adds a second
        // value instead of overriding this one. Header values are sent as their toString text.
        val requestBuilder = Request.Builder()
            .url(apiUrl)
            .addHeader("Accept", "application/json")

        // Add custom headers
        requestHeaders?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value.toString())
        }

        // Kotlin's uppercase() is locale-independent, so "post" and "Post" both match "POST".
        when (methodType.uppercase()) {
            "GET" -> {
                requestBuilder.get()
            }
            "POST" -> {
                // A null or empty map sends "{}" rather than an empty body. A non-empty map is
                // serialized by JSONObject, which turns nested maps into JSON objects.
                val body = if (requestBody != null && requestBody.isNotEmpty()) {
                    RequestBody.create(JSON_MEDIA_TYPE, JSONObject(requestBody).toString())
                } else {
                    RequestBody.create(JSON_MEDIA_TYPE, "{}")
                }
                requestBuilder.post(body)
            }
            "PUT" -> {
                val body = if (requestBody != null && requestBody.isNotEmpty()) {
                    RequestBody.create(JSON_MEDIA_TYPE, JSONObject(requestBody).toString())
                } else {
                    RequestBody.create(JSON_MEDIA_TYPE, "{}")
                }
                requestBuilder.put(body)
            }
            "DELETE" -> {
                // GET and DELETE are sent without a body, whatever requestBody holds.
                requestBuilder.delete()
            }
            else -> {
                // Caught in callApi and reported to the callback as BAD_URL.
                throw IllegalArgumentException("Unsupported HTTP method: $methodType")
            }
        }

        return requestBuilder.build()
    }


    /**
     * Both calls in callApi pass a null error, so those results carry JSONObject.NULL under
     * "error".
     */
    private fun createResponse(
        status: Boolean,
        code: Int,
        data: String?,
        error: WebServiceError?
    ): Map<String, Any> {
        return mapOf(
            "status" to status,
            "response" to mapOf(
                "code" to code,
                "data" to (data ?: "")
            ),
            "error" to if (error != null) {
                // When present, this error map uses a "description" key, unlike the "data" key
                // from getErrorResponse.
                mapOf(
                    "code" to error.code,
                    "description" to error.description
                )
            } else {
                // JSONObject.NULL stands in for null because the map's value type is the non-null
                // Any.
                JSONObject.NULL
            }
        )
    }
}
