/*
 * Checks that AdRenderer fetches display ads and turns them into typed objects. A banner becomes
 * an ImageAd or VideoAd, a carousel becomes a CarouselAd, and a multi-ad fetch becomes a list of
 * MultiAd, each carrying the fetch's cli_ubid. It also covers the empty maps returned for no ads,
 * an unparsable body and a closed server. Finally it covers the rules JSONParsing uses to pick an
 * ad's type and to drop ads. One server is reused across fetches by swapping its adsDocument.
 */
package com.ai.osmos

import com.ai.osmos.AdRenderSDK.AdRenderer
import com.ai.osmos.AdRenderSDK.AdType
import com.ai.osmos.AdRenderSDK.CarouselAd
import com.ai.osmos.AdRenderSDK.ImageAd
import com.ai.osmos.AdRenderSDK.JSONParsing
import com.ai.osmos.AdRenderSDK.MultiAd
import com.ai.osmos.AdRenderSDK.VideoAd
import com.ai.osmos.stubs.AdServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRendererTest {

    private lateinit var server: AdServerStandIn
    private val renderer = AdRenderer()

    private val image = adJson("u-img", "osmos_sdk/image/v1/b", """{"type": "IMAGE", "value": "http://h/b.png", "width": 320, "height": 100, "destination_url": "https://shop/1", "close_button_sec": 2}""")
    private val video = adJson("u-vid", "osmos_sdk/video/v1/v", """{"type": "VIDEO", "value": "http://h/v.mp4", "video_progress_sec": 4}""")
    private val carousel = adJson("u-car", "osmos_sdk/carousel/v1/c", """{"carousel_cards": [{"media": {"value": "http://h/1.png", "width": 200, "height": 150, "type": "image"}, "destination_url": "https://shop/c1"}]}""")

    @After
    fun stop() {
        // Guarded because parsingTypePrecedenceAndSkippedAds never starts a server.
        if (::server.isInitialized) server.close()
    }

    @Test
    fun bannerCarouselAndMultiAdComeBackParsed() = runBlocking {
        server = standInWithConfig(adsDocument(image))
        val banner = renderer.fetchBannerAdsWithAu("cli-1", "HOME", "unit_1")["ad"] as ImageAd
        assertEquals("u-img", banner.uclid)
        assertEquals("cli-1", banner.cli_ubid)
        assertEquals(320, banner.elements.width)
        assertEquals(2, banner.elements.close_button_sec)
        assertEquals(listOf("unit_1"), server.requests("/v2/bsda").single().query["au[]"])

        server.adsDocument = adsDocument(video)
        val videoAd = renderer.fetchBannerAdsWithAu("cli-1", "HOME", "unit_1")["ad"] as VideoAd
        assertEquals(AdType.VIDEO, videoAd.elementsType)
        assertEquals(4, videoAd.elements.video_progress_sec)

        server.adsDocument = adsDocument(carousel)
        val carouselAd = renderer.fetchCarouselAdWithAu("cli-1", "HOME", "unit_1")["ad"] as CarouselAd
        assertEquals("https://shop/c1", carouselAd.elements.carousel_cards.single().destination_url)

        server.adsDocument = adsDocument(image, video)
        // The count argument goes out as pcnt_au, here 2. The result under "ad" is a list with one
        // MultiAd per ad, in document order.
        val multi = renderer.fetchMultiAdCarouselWithAu("cli-1", "HOME", "unit_1", 2)["ad"] as List<*>
        assertEquals(listOf("u-img", "u-vid"), multi.map { (it as MultiAd).uclid })
        assertEquals(listOf("2"), server.requests("/v2/bsda").last().query["pcnt_au"])
    }

    @Test
    fun noAdsOrABrokenAnswerGiveEmptyMaps() = runBlocking {
        server = standInWithConfig("""{"ads": {}}""")
        assertTrue(renderer.fetchBannerAdsWithAu("cli-1", "HOME", "unit_1").isEmpty())
        server.adsDocument = "not json"
        assertTrue(renderer.fetchCarouselAdWithAu("cli-1", "HOME", "unit_1").isEmpty())
        assertTrue(renderer.fetchMultiAdCarouselWithAu("cli-1", "HOME", "unit_1", 2).isEmpty())
        // Once the server is closed, the fetch cannot connect and still returns an empty map
        // instead of throwing.
        server.close()
        assertTrue(renderer.fetchBannerAdsWithAu("cli-1", "HOME", "unit_1").isEmpty())
    }

    /**
     * Wraps a raw body in the same response → data shape the fetcher produces, so parsing can be
     * tested without a server. The result maps each ad unit to its parsed ads.
     */
    private fun parse(document: String) = JSONParsing.parseAdData(mapOf("response" to mapOf("data" to document)), "cli")

    @Test
    fun parsingTypePrecedenceAndSkippedAds() {
        val noType = adJson("u-none", "c", """{"value": "http://h/a.png"}""")
        val unknown = adJson("u-unk", "c", """{"type": "AUDIO", "value": "a"}""")
        val noElements = """{"uclid": "u-bare"}"""
        // An element with no type parses as an image, and carousel_cards wins over a VIDEO type.
        assertTrue(parse(adsDocument(noType)).getValue("unit_1").single() is ImageAd)
        assertTrue(parse(adsDocument(adJson("u-cv", "c", """{"type": "VIDEO", "carousel_cards": []}"""))).getValue("unit_1").single() is CarouselAd)
        // More than one ad under a unit makes every one of them a MultiAd, carousels too.
        assertEquals(listOf(AdType.MULTI_AD, AdType.MULTI_AD), parse(adsDocument(carousel, video)).getValue("unit_1").map { it.elementsType })
        // An unknown type, or an ad with no elements, is dropped, and the unit stays with an empty
        // list.
        assertTrue(parse(adsDocument(unknown)).getValue("unit_1").isEmpty())
        assertTrue(parse(adsDocument(noElements)).getValue("unit_1").isEmpty())
        // A unit that is not an array ends the parse, keeping the units parsed before it.
        val mixed = """{"ads": {"a": [$image], "b": {"x": 1}, "c": [$video]}}"""
        assertEquals(setOf("a"), parse(mixed).keys)
        assertTrue(parse("").isEmpty())
    }
}
