package com.ai.osmos.network

import org.json.JSONObject

/**
 * Defines various error codes and descriptions related to the WebService
 */
enum class WebServiceError(val code: String, val description: String) {

    /**
     * The code strings are what callers receive under the error's "code" key.
     */
    BAD_URL("ERROR_BAD_URL", "Invalid or malformed URL."),

    INVALID_REQUEST(
        "ERROR_INVALID_REQUEST",
        "Improper request format or missing parameters."
    ),

    BAD_RESPONSE("ERROR_BAD_RESPONSE", "Invalid or unprocessable server response."),

    BAD_STATUS("ERROR_BAD_STATUS", "Unsuccessful HTTP status code."),

    FAILED_TO_DECODE_RESPONSE(
        "ERROR_FAILED_TO_DECODE_RESPONSE",
        "The application failed to decode or parse the server response."
    );

    /**
     * Companion object for WebService errors.
     */
    companion object {
        /**
         * Returns a standardized error response.
         * @param error The WebServiceError enum case.
         * @param details Optional custom description for the error.
         * @return A map containing the error response.
         */
        fun getErrorResponse(error: WebServiceError, details: String? = null): Map<String, Any> {
            // Here the error text sits under "data", with details replacing the default
            // description when given. "response" is JSONObject.NULL, so callers should check
            // "status" first.
            return mapOf(
                "status" to false,
                "response" to JSONObject.NULL,
                "error" to mapOf("code" to error.code, "data" to (details ?: error.description))
            )
        }
    }
}
