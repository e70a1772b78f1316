/*
 * Holds a domain URI and an optional connection timeout, which is null when unset.
 */
package com.ai.osmos.utils

data class PLAAdConfig(
    val domainUri: String,
    val connectionTimeout: Int?
)
