/*
 * Turns an ad-server response map into lists of typed ads, grouped by placement key. parseAdData
 * converts the map to JSON and reads response.data, which is itself a JSON string. It then walks
 * every key under that payload's "ads" object and picks a type for each ad. Each ad object goes to
 * one of four builders, which copy the shared fields and the elements block into an ad class
 * stamped with the caller's cli_ubid. Nothing is kept between calls, and any exception stops
 * parsing and returns the map built so far.
 */
package com.ai.osmos.AdRenderSDK

import org.json.JSONArray
import org.json.JSONObject

class JSONParsing {

    companion object {
        /**
         * If conversion throws, the method returns "{}", which has no "response" object, so
         * parseAdData returns an empty map.
         */
        private fun mapToJson(map: Map<String, Any>): String {
            return try {
                val jsonObject = JSONObject(map)
                jsonObject.toString()
            } catch (e: Exception) {
                "{}"
            }
        }

        /**
         * Every key of data.ads that finishes parsing gets an entry, even when none of its ads
         * could be built. Keys completed before an exception keep their lists, but the key being
         * parsed when it fails is dropped, because the assignment at the end of the loop never
         * runs for it.
         */
        fun parseAdData(response: Map<String, Any>, cli_ubid: String): Map<String, List<BaseAd>> {
            val responseMap = mutableMapOf<String, List<BaseAd>>()

            try {
                val jsonString = mapToJson(response)
                val jsonObject = JSONObject(jsonString)

                val responseObject = jsonObject.optJSONObject("response") ?: return responseMap
                // "data" holds JSON text rather than an object, so it is parsed a second time, and
                // invalid text throws into the catch below.
                val dataString = responseObject.optString("data")
                val dataObject = JSONObject(dataString)
                val adsObject = dataObject.optJSONObject("ads") ?: return responseMap

                val keys = adsObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // getJSONArray throws when a key's value is not an array, which ends the whole
                    // parse and not just this key.
                    val adArray = adsObject.getJSONArray(key)
                    val adList = mutableListOf<BaseAd>()

                    for (i in 0 until adArray.length()) {
                        val adObj = adArray.getJSONObject(i)
                        // Ads without an elements object are skipped without error.
                        val elementsObject = adObj.optJSONObject("elements") ?: continue

                        // The type defaults to IMAGE when missing, and two later checks override
                        // it in order. carousel_cards forces CAROUSEL, then any array holding more
                        // than one ad forces MULTI_AD for every ad in it. For example, two ads
                        // under one key, one of them a carousel, both become MultiAd.
                        var adType = AdType.fromString(elementsObject.optString("type", "IMAGE"))
                        if (elementsObject.has("carousel_cards")) {
                            adType = AdType.CAROUSEL
                        }
                        if (adArray.length() > 1) {
                            adType = AdType.MULTI_AD
                        }

                        // UNKNOWN maps to null, so such ads are left out of the list silently.
                        val ad: BaseAd? = when (adType) {
                            AdType.IMAGE -> parseImageAd(adObj,cli_ubid)
                            AdType.VIDEO -> parseVideoAd(adObj,cli_ubid)
                            AdType.CAROUSEL -> parseCarouselAd(adObj,cli_ubid)
                            AdType.MULTI_AD -> parseMultiAds(adObj,cli_ubid)
                            AdType.UNKNOWN -> null
                        }

                        ad?.let { adList.add(it) }
                    }

                    responseMap[key] = adList
                }

            } catch (e: Exception) {
                // Malformed input: return whatever was parsed before the failure
            }

            return responseMap
        }

        /**
         * The default is used for absent keys; present values are converted to text by optString.
         */
        private fun safeString(json: JSONObject, key: String, default: String = ""): String {
            return if (json.has(key)) json.optString(key, default) else default
        }

        /**
         * The default is used both when the key is absent and when optInt cannot read the value as
         * a number.
         */
        private fun safeInt(json: JSONObject, key: String, default: Int = 0): Int {
            return if (json.has(key)) json.optInt(key, default) else default
        }

        /**
         * destination_url passes null as its fallback, so a missing URL stays null instead of
         * becoming an empty string. close_button_sec uses getInt, which throws on a non-numeric
         * value and aborts the whole parse.
         */
        private fun parseImageAd(adObject: JSONObject,cli_ubid: String): ImageAd {
            val elementsObject = adObject.getJSONObject("elements")
            val element = AdElement(
                value = safeString(elementsObject, "value"),
                height = safeInt(elementsObject, "height"),
                width = safeInt(elementsObject, "width"),
                type = safeString(elementsObject, "type"),
                destination_url = elementsObject.optString("destination_url", null),
                landing_product_list = mutableListOf<LandingProductList>(),
                close_button_sec = if (elementsObject.has("close_button_sec")) elementsObject.getInt(
                    "close_button_sec"
                ) else null
            )

            // Ad-level fields use opt readers, so missing ones become 0 or an empty string instead
            // of throwing.
            return ImageAd(
                client_id = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                click_tracking_url = adObject.optString("click_tracking_url"),
                impression_tracking_url = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = element,
                cli_ubid = cli_ubid
            )
        }

        /**
         * Same as the image builder, plus video_progress_sec; both optional timers are read with
         * getInt and fail the whole parse on non-numeric values.
         */
        private fun parseVideoAd(adObject: JSONObject,cli_ubid: String): VideoAd {
            val elementsObject = adObject.getJSONObject("elements")
            val element = AdElement(
                value = safeString(elementsObject, "value"),
                height = safeInt(elementsObject, "height"),
                width = safeInt(elementsObject, "width"),
                type = safeString(elementsObject, "type"),
                destination_url = elementsObject.optString("destination_url", null),
                video_progress_sec = if (elementsObject.has("video_progress_sec")) elementsObject.getInt(
                    "video_progress_sec"
                ) else null,
                close_button_sec = if (elementsObject.has("close_button_sec")) elementsObject.getInt(
                    "close_button_sec"
                ) else null
            )

            return VideoAd(
                client_id = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                click_tracking_url = adObject.optString("click_tracking_url"),
                impression_tracking_url = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = element,
                cli_ubid = cli_ubid
            )
        }

        /**
         * Every card must contain a "media" object, and a card without one makes getJSONObject
         * throw, ending parseAdData. Unlike the other builders, a card's missing destination_url
         * becomes an empty string.
         */
        private fun parseCarouselAd(adObject: JSONObject,cli_ubid: String): CarouselAd {
            val elementsObject = adObject.getJSONObject("elements")
            val carouselArray = elementsObject.getJSONArray("carousel_cards")
            val carouselCards = mutableListOf<CarouselAdElement>()

            for (i in 0 until carouselArray.length()) {
                val cardObj = carouselArray.getJSONObject(i)
                val mediaObj = cardObj.getJSONObject("media")
                val media = MediaElement(
                    value = mediaObj.optString("value"),
                    height = mediaObj.optInt("height"),
                    width = mediaObj.optInt("width"),
                    type = mediaObj.optString("type")
                )
                val carouselElement = CarouselAdElement(
                    media = media,
                    destination_url = cardObj.optString("destination_url")
                )
                carouselCards.add(carouselElement)
            }

            return CarouselAd(
                client_id = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                click_tracking_url = adObject.optString("click_tracking_url"),
                impression_tracking_url = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = CarouselAdElementsWrapper(carouselCards),
                cli_ubid = cli_ubid
            )
        }

        /**
         * Reads the same fields as the video builder and is used for every ad in a multi-ad array,
         * so carousel cards inside such ads are ignored.
         */
        private fun parseMultiAds(adObject: JSONObject,cli_ubid: String): MultiAd {
            val elementsObject = adObject.getJSONObject("elements")
            val element = AdElement(
                value = safeString(elementsObject, "value"),
                height = safeInt(elementsObject, "height"),
                width = safeInt(elementsObject, "width"),
                type = safeString(elementsObject, "type"),
                destination_url = elementsObject.optString("destination_url", null),
                video_progress_sec = if (elementsObject.has("video_progress_sec")) elementsObject.getInt(
                    "video_progress_sec"
                ) else null,
                close_button_sec = if (elementsObject.has("close_button_sec")) elementsObject.getInt(
                    "close_button_sec"
                ) else null
            )

            return MultiAd(
                client_id = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                click_tracking_url = adObject.optString("click_tracking_url"),
                impression_tracking_url = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = element,
                cli_ubid = cli_ubid
            )
        }

    }
}
