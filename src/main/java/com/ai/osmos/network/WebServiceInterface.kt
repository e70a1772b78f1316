package com.ai.osmos.network

/**
 * This receives every outcome, success or failure, as a map keyed by status, response and error.
 */
fun interface WebServiceInterface {

    /**
     * Called when the API response is received.
     *
     * @param response The response from the API, represented as a Map.
     */
    fun didFinish(response: Map<String, Any>)
}
