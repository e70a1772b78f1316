/*
 * Holds a domain URI plus an optional connection timeout and video progress seconds, each
 * nullable.
 */
package com.ai.osmos.utils

data class RegisterEventConfig(
    val domainUri: String,
    val connectionTimeout: Int?,
    val videoProgressSec: Int?
)
