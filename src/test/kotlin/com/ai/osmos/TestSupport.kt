package com.ai.osmos

import com.ai.osmos.AdRenderSDK.AdRenderer
import com.ai.osmos.stubs.AdServerStandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Starts the stand-in and points every domain_uri of the library's config at it. */
fun standInWithConfig(adsDocument: String = """{"ads": {}}""", sections: List<String> = listOf("display_ads", "pla_ads", "register_event")): AdServerStandIn {
    val server = AdServerStandIn(adsDocument, java.io.File("src/test/resources/media"))
    OsmosSDK.initialize(RuntimeEnvironment.getApplication(), mapOf<String, Any>("client_id" to "10088") + sections.map { it to mapOf("domain_uri" to server.url) })
    return server
}

fun adJson(uclid: String, crt: String, elements: String, au: String = "unit_1") =
    """{"client_id": 10088, "au": "$au", "rank": 1, "click_tracking_url": "", "impression_tracking_url": "", "uclid": "$uclid", "crt": "$crt", "elements": $elements}"""

fun adsDocument(vararg ads: String, au: String = "unit_1") = """{"ads": {"$au": [${ads.joinToString(",")}]}}"""

/** Serves one ad, its "{media}" replaced by the stand-in's URL, and fetches it as AdRenderer's banner. */
fun AdServerStandIn.fetchBanner(crt: String, elements: String): Map<String, Any> {
    adsDocument = adsDocument(adJson("u-1", crt, elements.replace("{media}", url)))
    return runBlocking { AdRenderer().fetchBannerAdsWithAu("cli-1", "HOME", "unit_1") }
}

/** The /events requests the stand-in received with this event_name. */
fun AdServerStandIn.events(name: String) = requests("/events").filter { it.query["event_name"] == listOf(name) }
