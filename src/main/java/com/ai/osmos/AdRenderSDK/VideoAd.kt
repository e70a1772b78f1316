/*
 * Holds one video ad's tracking URLs, rank and element data, and works out its ad type from the
 * element's type string.
 */
package com.ai.osmos.AdRenderSDK

data class VideoAd(
    val client_id: Long,
    val au: String,
    val rank: Int,
    val click_tracking_url: String,
    val impression_tracking_url: String,
    val uclid : String,
    override val crt : String,
    val elements: AdElement,
    override val adMetadata: Map<String, Any>? = null,
    override val cli_ubid: String? = ""
) : BaseAd() {
    /**
     * Worked out again on each read by AdType.fromString.
     */
    override val elementsType: AdType
        get() = AdType.fromString(elements.type)
}
