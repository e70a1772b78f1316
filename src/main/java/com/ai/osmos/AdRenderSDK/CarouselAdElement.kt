/*
 * Pairs one carousel card's media element with its destination URL.
 */
package com.ai.osmos.AdRenderSDK

data class CarouselAdElement(
    val media:MediaElement,
    val destination_url:String
)
