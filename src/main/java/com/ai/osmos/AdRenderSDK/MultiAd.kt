/*
 * Holds one ranked multi-ad with its click and impression tracking URLs and elements, and reports
 * AdType.MULTI_AD as its elementsType to BaseAd.
 */
package com.ai.osmos.AdRenderSDK

data class MultiAd(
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
) : BaseAd() {

    override val elementsType: AdType = AdType.MULTI_AD
}
