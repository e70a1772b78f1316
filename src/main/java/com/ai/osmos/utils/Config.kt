package com.ai.osmos.utils

/**
 * Root configuration model for the OSMOS SDK.
 *
 * This class represents the entire structured config JSON and
 * contains all ad-specific settings and behavior flags.
 */
data class Config(
    val clientId: String,
    val debug: Boolean,
    val displayAds: DisplayAdConfig?,
    val plaAds: PLAAdConfig?,
    val registerEvent: RegisterEventConfig?
)
