/*
 * Holds display-ad settings that ConfigManager parses from the display_ads JSON section.
 */
package com.ai.osmos.utils

data class DisplayAdConfig(
    val domainUri: String,
    val connectionTimeout: Int?,
    val closeButtonSec: Int?,
    val pipAdHeight: Int?,
    val pipAdWidth: Int?
)
