/*
 * Fetches display ads for a single ad unit and reduces the parsed result to a map with one "ad"
 * entry. Each public fetcher wraps the unit in a one-element list and calls the shared fetcher's
 * fetchDisplayAdsWithAu. It then passes the raw response to getAdDataMap, which parses it with
 * JSONParsing.parseAdData. Banner and carousel calls request one product and keep only the first
 * parsed ad, while the multi-ad call keeps every ad as a list. Coroutine cancellation is rethrown;
 * any other failure is logged and yields an empty map, the same result as no ad.
 */
package com.ai.osmos.AdRenderSDK

import android.util.Log
import com.ai.osmos.AdFetcherSDK.AdFetcherSDK
import kotlinx.coroutines.CancellationException

class AdRenderer {
    /**
     * One fetcher per renderer instance, shared by all three fetch methods.
     */
    private val adFetcherSDK = AdFetcherSDK()
    
    // Main methods with Kotlin style (recommended)
    suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: Map<String, Any?>? = emptyMap(),
        extraParams: Map<String, Any?>? = emptyMap()
    ): Map<String, Any> {
        // The fetcher takes a list of ad units, so the single unit becomes a one-element list.
        val adUnitsList = arrayListOf(adUnits)

        // Null targeting or extra params are replaced with empty maps before the fetch, so callers
        // may pass null.
        try {
            // Fetch raw ad data from server
            val dataAd = adFetcherSDK.fetchDisplayAdsWithAu(
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = 1,
                adUnits = adUnitsList,
                targetingParams = targetingParams ?: emptyMap(),
                extraParams = extraParams ?: emptyMap()
            ).toMutableMap()

            // false tells getAdDataMap to return only the first ad, matching the productCount of 1
            // requested above.
            return getAdDataMap(dataAd, cliUbid, false)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine stops instead of being treated as a failed fetch
            // and returning an empty map.
            throw e
        } catch (e: Exception) {
            val response = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": ""Error parsing ad data"
                }
            }
            """
            Log.e("OSMOS", "OSMOS:" + response)
        }
        // Reached only after an exception other than cancellation. Callers get an empty map both
        // for an error and for no ad.
        return emptyMap()
    }

    suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: Map<String, Any?>? = emptyMap(),
        extraParams: Map<String, Any?>? = emptyMap()
    ): Map<String, Any> {
        // Performs the same request as fetchBannerAdsWithAu and shapes the result the same way.
        // The difference is a nested try that logs and returns an empty map if getAdDataMap
        // throws.
        val adUnitsList = arrayListOf(adUnits)

        return try {
            // Fetch raw ad data from server
            val dataAd = adFetcherSDK.fetchDisplayAdsWithAu(
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = 1,
                adUnits = adUnitsList,
                targetingParams = targetingParams ?: emptyMap(),
                extraParams = extraParams ?: emptyMap()
            ).toMutableMap()

            try {
                // An exception here is caught by the inner catch, so it never reaches the outer
                // handlers below.
                getAdDataMap(dataAd, cliUbid, false)
            } catch (e: Exception) {
                val response = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": ""Error parsing ad data"
                }
            }
            """
                Log.e("OSMOS", "OSMOS:" + response)
                emptyMap()
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation before the general Exception handler can swallow it.
            throw e
        } catch (e: Exception) {
            val response = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": "Error parsing ad data"
                }
            }
            """
            Log.e("OSMOS", "OSMOS:" + response)
            emptyMap()
        }
    }

    /**
     * Unlike the other two fetchers, the caller's productCount is forwarded and the result keeps
     * every parsed ad.
     */
    suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        productCount: Int,
        targetingParams: Map<String, Any?>? = emptyMap(),
        extraParams: Map<String, Any?>? = emptyMap()
    ): Map<String, Any> {
        val adUnitsList = arrayListOf(adUnits)

        try {
            // Fetch raw ad data from server
            val dataAd = adFetcherSDK.fetchDisplayAdsWithAu(
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                adUnits = adUnitsList,
                targetingParams = targetingParams ?: emptyMap(),
                extraParams = extraParams ?: emptyMap()
            ).toMutableMap()

            // true makes getAdDataMap return all ads flattened into one list under "ad".
            return getAdDataMap(dataAd, cliUbid, true)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val response = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": ""Error parsing ad data"
                }
            }
            """
            Log.e("OSMOS", "OSMOS:" + response)
        }
        return emptyMap()
    }
    
    // Backward compatibility methods (underscore style for Java users)
    @JvmName("fetch_banner_ads_with_au")
    @Deprecated("Use fetchBannerAdsWithAu instead", ReplaceWith("fetchBannerAdsWithAu(cliUbid, pageType, adUnits, targetingParams, extraParams)"))
    suspend fun fetch_banner_ads_with_au(
        cli_ubid: String,
        page_type: String,
        ad_units: String,
        targeting_params: Map<String, Any?>? = emptyMap(),
        extra_params: Map<String, Any?>? = emptyMap()
    ): Map<String, Any> {
        return fetchBannerAdsWithAu(cli_ubid, page_type, ad_units, targeting_params, extra_params)
    }

    @JvmName("fetch_carousel_ad_with_au")
    @Deprecated("Use fetchCarouselAdWithAu instead", ReplaceWith("fetchCarouselAdWithAu(cliUbid, pageType, adUnits, targetingParams, extraParams)"))
    suspend fun fetch_carousel_ad_with_au(
        cli_ubid: String,
        page_type: String,
        ad_units: String,
        targeting_params: Map<String, Any?>? = emptyMap(),
        extra_params: Map<String, Any?>? = emptyMap()
    ): Map<String, Any> {
        return fetchCarouselAdWithAu(cli_ubid, page_type, ad_units, targeting_params, extra_params)
    }

    @JvmName("fetch_multi_ad_carousel_with_au")
    @Deprecated("Use fetchMultiAdCarouselWithAu instead", ReplaceWith("fetchMultiAdCarouselWithAu(cliUbid, pageType, adUnits, productCount, targetingParams, extraParams)"))
    suspend fun fetch_multi_ad_carousel_with_au(
        cli_ubid: String,
        page_type: String,
        ad_units: String,
        product_count: Int,
        targeting_params: Map<String, Any?>? = emptyMap(),
        extra_params: Map<String, Any?>? = emptyMap()
    ): Map<String, Any> {
        // The only wrapper that also forwards a product count.
        return fetchMultiAdCarouselWithAu(cli_ubid, page_type, ad_units, product_count, targeting_params, extra_params)
    }

    /**
     * Turns the fetcher's raw response into the caller-facing map. The "ad" value is a single ad
     * when isMultiAd is false and a list when it is true, so callers must know which fetcher they
     * used.
     */
    private fun getAdDataMap(
        adData: MutableMap<String, Any>,
        cli_ubid: String,
        isMultiAd: Boolean
    ): Map<String, Any> {
        // An empty response means no ad, so parsing is skipped.
        if (adData.isEmpty()) {
            return emptyMap()
        }

        return try {
            // The grouped values are read with firstOrNull and flatten, so each value must be a
            // collection of ads.
            val ads = JSONParsing.parseAdData(adData, cli_ubid)

            if (!isMultiAd) {
                // Takes the first ad of the first group in the map's iteration order. Example:
                // {"u1": [a1, a2]} gives {"ad": a1}. An empty map or empty first group gives an
                // empty result.
                val firstAd = ads.values.firstOrNull()?.firstOrNull()
                if (firstAd != null) {
                    mapOf("ad" to firstAd)
                } else {
                    emptyMap()
                }
            } else {
                // Joins all groups in iteration order. Example: {"u1": [a1], "u2": [b1, b2]} gives
                // {"ad": [a1, b1, b2]}.
                val allAds = ads.values.flatten()
                if (allAds.isNotEmpty()) {
                    mapOf("ad" to allAds)
                } else {
                    emptyMap()
                }
            }

        } catch (e: Exception) {

            // Parse failures are logged under the "OSMOS" tag and an empty map is returned instead
            // of throwing.
            val response = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": ""Error parsing ad data"
                }
            }
            """
            Log.e("OSMOS", "OSMOS:" + response)
            emptyMap()
        }
    }
}
