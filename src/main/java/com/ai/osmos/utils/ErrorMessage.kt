/*
 * Holds fixed failure message texts whose names largely track the ErrorCode constants, with the
 * invalid-config text worded for display ads.
 */
package com.ai.osmos.utils

/**
 * String-based error messages corresponding to OSMOS SDK Error Codes.
 */
object ErrorMessage {

    const val NETWORK_FAILURE = "Network connection failed"
    const val INVALID_CONFIG_DISPLAY =
        "Display Ads parameters not configured at SDK initialization"
    const val AD_LOAD_FAILED = "Ad failed to load"
    const val PLAYER_ERROR = "Player encountered an error"
    const val TIMEOUT = "Request timed out"
    const val UNKNOWN_ERROR = "Unknown error occurred"
}
