/*
 * Checks the library's public helpers in one Robolectric test: ad models turned into maps by toMap
 * and toMapList, WebConstants.buildUrl query building, DeviceInfoManager's header set,
 * WebServiceError's error-response map and the ExceptionHandler factories' error codes. Each check
 * builds its input inline and compares it against literal expected values, with no server
 * involved.
 */
package com.ai.osmos

import com.ai.osmos.AdRenderSDK.AdElement
import com.ai.osmos.AdRenderSDK.CarouselAd
import com.ai.osmos.AdRenderSDK.CarouselAdElement
import com.ai.osmos.AdRenderSDK.CarouselAdElementsWrapper
import com.ai.osmos.AdRenderSDK.ImageAd
import com.ai.osmos.AdRenderSDK.MediaElement
import com.ai.osmos.AdRenderSDK.MultiAd
import com.ai.osmos.AdRenderSDK.toMap
import com.ai.osmos.AdRenderSDK.toMapList
import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebServiceError
import com.ai.osmos.utils.DeviceInfoManager
import com.ai.osmos.utils.ExceptionHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PublicHelpersTest {

    /**
     * Shared by the image and multi ads below; destination_url is null so the element map can be
     * checked to hold null under that key.
     */
    private val element = AdElement("http://h/a.png", 100, 320, "IMAGE", destination_url = null)

    @Test
    fun adMapsUrlsHeadersErrorsAndExceptions() {
        // The asserts expect elementsType to come from the element's type, uclid to be copied, and
        // no adMetadata key when none is passed.
        val image = ImageAd(1, "unit", 2, "", "", "u-1", "osmos_sdk/image/v1/x", element, cli_ubid = "cli")
        val map = image.toMap()
        assertEquals("IMAGE", map["elementsType"])
        assertEquals("u-1", map["uclid"])
        assertFalse(map.containsKey("adMetadata"))
        assertNull((map["elements"] as Map<*, *>)["destination_url"])
        assertEquals(element.close_button_sec, (map["elements"] as Map<*, *>)["close_button_sec"])

        // Each card is expected to flatten to media as value, height, width and type plus its
        // destination_url, under carousel_cards with no elements key.
        val card = CarouselAdElement(MediaElement("http://h/1.png", 150, 200, "image"), "https://shop/1")
        val carousel = CarouselAd(1, "unit", 1, "", "", "u-2", "osmos_sdk/carousel/v1/x", CarouselAdElementsWrapper(listOf(card)))
        assertEquals(listOf(mapOf("media" to mapOf("value" to "http://h/1.png", "height" to 150, "width" to 200, "type" to "image"), "destination_url" to "https://shop/1")), carousel.toMap()["carousel_cards"])
        assertFalse(carousel.toMap().containsKey("elements"))

        val multi = MultiAd(1, "unit", 1, "", "", "u-3", "c", element)
        // A MultiAd is expected to report MULTI_AD as its elementsType.
        assertEquals(listOf("MULTI_AD"), listOf(multi).toMapList().map { it["elementsType"] })

        // A list value repeats its key once per item, and the space is encoded as %20 rather than
        // +; an empty map still leaves a trailing "?".
        assertEquals("http://h/p?ids=1&ids=2&q=a%20b", WebConstants.buildUrl("http://h/p", mapOf("ids" to listOf(1, 2), "q" to "a b")))
        assertEquals("http://h/p?", WebConstants.buildUrl("http://h/p", emptyMap()))

        val headers = DeviceInfoManager.getDeviceHeaders(RuntimeEnvironment.getApplication())
        // Exactly these five header names are expected, no more.
        assertEquals(setOf("Device-Manufacturer", "Device-Model", "OS-Version", "SDK-Version", "Device-ID"), headers.keys)
        assertEquals("35", headers["SDK-Version"])

        val error = WebServiceError.getErrorResponse(WebServiceError.BAD_STATUS, "HTTP 500")
        // The code gains an ERROR_ prefix and the given string becomes data, beside a false status
        // and JSONObject.NULL response.
        assertEquals(mapOf("status" to false, "response" to JSONObject.NULL, "error" to mapOf("code" to "ERROR_BAD_STATUS", "data" to "HTTP 500")), error)
        // With no data argument, the error's own description is used as data.
        assertEquals(WebServiceError.BAD_URL.description, (WebServiceError.getErrorResponse(WebServiceError.BAD_URL)["error"] as Map<*, *>)["data"])

        val cause = IllegalStateException("x")
        val codes = listOf(ExceptionHandler.networkFailure("m", cause), ExceptionHandler.invalidConfig("m"), ExceptionHandler.adLoadFailed("m"),
            ExceptionHandler.playerError("m"), ExceptionHandler.timeout("m"), ExceptionHandler.unknown("m"))
        // Codes are expected to run 1001 to 1006 in the order the factories are listed; only
        // networkFailure takes a cause.
        assertEquals((1001..1006).toList(), codes.map { it.errorCode })
        assertEquals(cause, codes[0].cause)
        assertEquals("m", codes[5].message)
    }
}
