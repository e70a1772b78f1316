package com.ai.osmos.AdRenderSDK

/**
 * A position on screen in pixels, for the interstitial popup and the picture-in-picture view.
 */
data class Coordinates(
    val x: Int,
    val y: Int
)
