/*
 * Holds one carousel card's media value, pixel dimensions and media type.
 */
package com.ai.osmos.AdRenderSDK

data class MediaElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String
)
