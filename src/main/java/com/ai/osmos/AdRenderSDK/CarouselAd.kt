/*
 * Holds one carousel ad as a BaseAd: tracking URLs, ids, creative type crt and the wrapped list of
 * cards, with its element type fixed to carousel.
 */
package com.ai.osmos.AdRenderSDK

data class CarouselAd(
    val client_id:Long,
    val au:String,
    val rank:Int,
    val click_tracking_url:String,
    val impression_tracking_url:String,
    val uclid:String,
    override val crt: String,
    val elements:CarouselAdElementsWrapper,
    override val adMetadata: Map<String, Any>? = null,
    override val cli_ubid: String? = ""
):BaseAd()
{
    override val elementsType: AdType = AdType.CAROUSEL
}
