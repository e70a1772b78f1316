/*
 * Holds ads grouped under string keys, plus separate image, video and carousel lists that default
 * to empty.
 */
package com.ai.osmos.AdRenderSDK

data class AdData(
    val ads: Map<String, List<BaseAd>>,
    val imageAdList: List<ImageAd> = emptyList(),
    val videoAdList: List<VideoAd> = emptyList(),
    val carouselAdList: List<CarouselAd> = emptyList()
)
