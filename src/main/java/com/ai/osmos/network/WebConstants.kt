/*
 * Builds a request URL by adding URL-encoded query parameters to a base URL.
 */
package com.ai.osmos.network

import android.net.Uri

object WebConstants {
    fun buildUrl(baseUrl: String, params: Map<String, Any?>): String {
        // Only values are encoded, not keys; for example, {ids: [1, 2]} gives ids=1&ids=2.
        val queryString = params.entries.joinToString("&") { (key, value) ->
            if (value is List<*>) {
                // Lists become repeated key=value pairs joined with "&"
                value.joinToString("&") { "$key=${Uri.encode(it.toString())}" }
            } else {
                "$key=${Uri.encode(value.toString())}"
            }
        }
        // The "?" is added even when params is empty.
        return "$baseUrl?$queryString"
    }
}
