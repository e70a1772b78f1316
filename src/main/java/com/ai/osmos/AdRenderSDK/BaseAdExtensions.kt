/*
 * Turns ads into plain maps with string keys. The fields client_id, au, rank and uclid are read by
 * checking for the four known subclasses; any other BaseAd yields null for them, and those keys
 * are then dropped. Image, video and multi ads put their single element under "elements", while
 * carousel ads put a list under "carousel_cards" instead.
 */
package com.ai.osmos.AdRenderSDK

fun BaseAd.toMap(): Map<String, Any?> {
    // elementsType is stored as the enum name, for example "VIDEO".
    val baseMap = mutableMapOf<String, Any?>(
        "client_id" to when (this) {
            is ImageAd -> client_id
            is VideoAd -> client_id
            is CarouselAd -> client_id
            is MultiAd -> client_id
            else -> null
        },
        "au" to when (this) {
            is ImageAd -> au
            is VideoAd -> au
            is CarouselAd -> au
            is MultiAd -> au
            else -> null
        },
        "rank" to when (this) {
            is ImageAd -> rank
            is VideoAd -> rank
            is CarouselAd -> rank
            is MultiAd -> rank
            else -> null
        },
        "uclid" to when (this) {
            is ImageAd -> uclid
            is VideoAd -> uclid
            is CarouselAd -> uclid
            is MultiAd -> uclid
            else -> null
        },
        "crt" to crt,
        "cli_ubid" to cli_ubid,
        "adMetadata" to adMetadata,
        "elementsType" to elementsType.name
    )

    // Add elements, or the carousel cards for carousel ads
    when (this) {
        is ImageAd -> baseMap["elements"] = mapAdElement(elements)
        is VideoAd -> baseMap["elements"] = mapAdElement(elements)
        is MultiAd -> baseMap["elements"] = mapAdElement(elements)
        is CarouselAd -> baseMap["carousel_cards"] = elements.carousel_cards.map {
            // Each card becomes a nested media map plus its destination_url.
            mapOf(
                "media" to mapOf(
                    "value" to it.media.value,
                    "height" to it.media.height,
                    "width" to it.media.width,
                    "type" to it.media.type
                ),
                "destination_url" to it.destination_url
            )
        }
    }

    // Filter out null values
    return baseMap.filterValues { it != null }
}
/**
 * Nulls are kept here, because toMap filters only its top-level values.
 */
fun mapAdElement(element: AdElement): Map<String, Any?> {
    return mapOf(
        "value" to element.value,
        "height" to element.height,
        "width" to element.width,
        "type" to element.type,
        "destination_url" to element.destination_url,
        "landing_product_list" to element.landing_product_list,
        "video_progress_sec" to element.video_progress_sec,
        "close_button_sec" to element.close_button_sec
    )
}

/**
 * Converts each MultiAd in order, and an empty list gives an empty list.
 */
fun List<MultiAd>.toMapList(): List<Map<String, Any?>> {
    return this.map { it.toMap() }
}
