/*
 * Holds one image ad's fields, overrides BaseAd's members, and derives the element kind from the
 * nested element.
 */
package com.ai.osmos.AdRenderSDK

data class ImageAd(
    val client_id: Long,
    val au: String,
    val rank: Int,
    val click_tracking_url: String,
    val impression_tracking_url: String,
    val uclid: String,
    override val crt: String,
    val elements: AdElement,
    override val adMetadata: Map<String, Any>? = null,
    override val cli_ubid: String? = ""
): BaseAd() {
    /**
     * Recomputed from elements.type on every read instead of being stored.
     */
    override val elementsType: AdType
        get() = AdType.fromString(elements.type)

}
