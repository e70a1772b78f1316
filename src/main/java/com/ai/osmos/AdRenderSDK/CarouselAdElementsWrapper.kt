/*
 * Wraps the list of cards that a CarouselAd carries in elements.
 */
package com.ai.osmos.AdRenderSDK

data class CarouselAdElementsWrapper(
    val carousel_cards:List<CarouselAdElement>
)
