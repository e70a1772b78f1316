/*
 * Fetches display ads and product-listing (PLA) ads from the configured ad servers and returns
 * each reply to a suspending caller as a map. Every public fetch builds its parameters, reads a
 * domain from ConfigManager, starts a request on the shared WebService with a callback, and then
 * suspends on a CompletableDeferred. That deferred is completed either by the callback or by the
 * error path. Display fetches build GET query maps with getQueryParam, the PLA fetches go through
 * fetchPlaAds and buildQueryParams, and TPA sends its map through callApi instead. The
 * page-specific PLA methods fix the page type and add their list to the filters, and the
 * snake_case methods forward to the camelCase ones.
 */
package com.ai.osmos.AdFetcherSDK

import android.util.Log

import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.network.WebServiceInterface
import com.ai.osmos.utils.ConfigManager

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONException

/**
 * A missing domain in the configuration never throws to the caller, because each fetch turns it
 * into an empty map.
 */
class AdFetcherSDK {

    /**
     * One WebService serves every request made through this instance. Each call passes its own
     * callback, so replies are routed by callback and not by shared fields.
     */
    private val webService = WebService()
    /**
     * Asks the display endpoint for ads in the given ad units. It returns whatever map the
     * WebService callback delivers, or an empty map when the display domain is not configured.
     */
    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: Map<String, Any?>? = emptyMap(),
        extraParams: Map<String, Any?>? = emptyMap()
    ): Map<String, Any> {
            // Parameters are logged only in debug mode and before any checks, so the log shows the
            // raw caller values, including nulls.
            if (ConfigManager.isDebugEnabled()) {
                Log.d("OSMOS", "OSMOS: cli_ubid = $cliUbid")
                Log.d("OSMOS", "OSMOS: page_type = $pageType")
                Log.d("OSMOS", "OSMOS: product_count = $productCount")
                Log.d("OSMOS", "OSMOS: ad_units = $adUnits")
                Log.d("OSMOS", "OSMOS: targeting_params = $targetingParams")
                Log.d("OSMOS", "OSMOS: extra_params = $extraParams")
            }
            // A CompletableDeferred completes at most once and any later complete call has no
            // effect, so only the first result counts.
            val deferredResponse = CompletableDeferred<Map<String, Any>>()
            // The true flag lets the ad units through as "au[]". Targeting keys are written last
            // and can overwrite the base keys, as described at getQueryParam.
            val queryParams = getQueryParam(
                true,
                cliUbid,
                pageType,
                productCount,
                adUnits,
                targetingParams,
                extraParams
            )
            try {
                // A missing domainUri is raised as JSONException so the catch below turns it into
                // an empty map. This path logs nothing, unlike the other fetches.
                // Local values, so calls running at once on this instance keep their own URLs.
                val baseUrl =
                    ConfigManager.getConfig().displayAds?.domainUri ?: throw JSONException("Display Ads")
                // For a domainUri of D the request path is D/v2/bsda, with queryParams encoded by
                // WebConstants.buildUrl.
                val apiUrl =
                    WebConstants.buildUrl(
                        "$baseUrl/v2/bsda",
                        queryParams
                    )

                // The callback only completes the deferred, and the awaiting coroutine then
                // resumes in its own context.
                val callback =
                    WebServiceInterface { response -> deferredResponse.complete(response) }
                // No value goes in the slot where the TPA fetch passes its data map, so every
                // input here travels in the URL query.
                webService.callApi(apiUrl, "GET", null, null, callback)
            } catch (e: JSONException) {
                // Completing with an empty map lets the await below return instead of staying
                // suspended.
                deferredResponse.complete(emptyMap())
            }
            // Suspends until either the callback or the catch block has completed the deferred, so
            // both paths end here with one map.
            return deferredResponse.await()
    }

    /**
     * Follows the same flow as the ad-unit fetch, but against the page-type endpoint and with no
     * ad units. Its targeting maps are typed Map<String, Any> and are widened into getQueryParam's
     * nullable-value map.
     */
    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
            if (ConfigManager.isDebugEnabled()) {
                Log.d("OSMOS", "OSMOS: cli_ubid = $cliUbid")
                Log.d("OSMOS", "OSMOS: page_type = $pageType")
                Log.d("OSMOS", "OSMOS: product_count = $productCount")
                Log.d("OSMOS", "OSMOS: targeting_params = $targetingParams")
                Log.d("OSMOS", "OSMOS: extra_params = $extraParams")
            }
            val deferredResponse = CompletableDeferred<Map<String, Any>>()
            // Passing false together with null keeps "au[]" out of the query, whatever the page
            // type.
            val queryParams = getQueryParam(
                false,
                cliUbid,
                pageType,
                productCount,
                null,
                targetingParams,
                extraParams
            )
        try {
            val baseUrl =
                ConfigManager.getConfig().displayAds?.domainUri ?: throw JSONException("Display Ads")
            // For a domainUri of D the request path is D/v2/bsda/pt.
            val apiUrl =
                WebConstants.buildUrl(
                    "$baseUrl/v2/bsda/pt",
                    queryParams
                )
            val callback =
                WebServiceInterface { response -> deferredResponse.complete(response) }
            webService.callApi(apiUrl, "GET", null, null, callback)
        } catch (e: JSONException) {
            // This JSON text is only logged. The caller still receives the same empty map as in
            // the ad-unit fetch.
            val errorMsg = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": "Display Ads parameters not configured at time of SDK initialization."
                }
            }
            """
            // Logged at error level whether or not debug mode is on.
            Log.e("OSMOS", "OSMOS:" + errorMsg)
            deferredResponse.complete(emptyMap())
        }

        return deferredResponse.await()
    }

    /**
     * Common PLA fetch that every page-specific PLA method calls with a fixed page type. Its query
     * keys are page_type and pcnt, unlike the pt and pcnt_au keys of the display fetches.
     */
    suspend fun fetchPlaAds(
        cliUbid: String,
        pageName: String? = "",
        pageType: String,
        productCount: Int,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
            if (ConfigManager.isDebugEnabled()) {
                Log.d("OSMOS", "OSMOS: cli_ubid = $cliUbid")
                Log.d("OSMOS", "OSMOS: page_name = $pageName")
                Log.d("OSMOS", "OSMOS: page_type = $pageType")
                Log.d("OSMOS", "OSMOS: product_count = $productCount")
                Log.d("OSMOS", "OSMOS: filters = $filters")
                Log.d("OSMOS", "OSMOS: extra_params = $extraParams")
            }
            val deferredResponse = CompletableDeferred<Map<String, Any>>()
            // Filters and extra params pass through addQueryParam, so list values get a "[]" key
            // suffix, and an empty or null pageName is left out.
            val queryParams = buildQueryParams(
                cliUbid,
                pageType,
                productCount,
                pageName,
                filters,
                extraParams
            )
            try {
                // Throwing here skips the request, so callApi is never reached without a PLA
                // domain. The plaAds domain must be configured, not displayAds.
                val baseUrl =
                    ConfigManager.getConfig().plaAds?.domainUri ?: throw JSONException("PLA Ads")
                // For a plaAds domainUri of D the request path is D/sda.
                val apiUrl = WebConstants.buildUrl(
                    "$baseUrl/sda",
                    queryParams
                )
                val callback =
                    WebServiceInterface { response -> deferredResponse.complete(response) }
                webService.callApi(apiUrl, "GET", null, null, callback)
            } catch (e: JSONException) {
                val errorMsg = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": "PLA Ads parameters not configured at time of SDK initialization."
                }
            }
            """
                // Uses the same log-and-empty-map handling as the display page-type fetch.
                Log.e("OSMOS", "OSMOS:" + errorMsg)
                deferredResponse.complete(emptyMap())
            }
            return deferredResponse.await()
    }

    suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        pageName: String? = "",
        productCount: Int,
        keywords: List<Any>,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
        // extraParams with a "page_type" key would still replace this value, because
        // buildQueryParams adds extraParams after its base keys.
        val pageType = "SEARCH"
        // Null filters count as empty, so the keywords are still sent. toMutableMap copies the
        // map, so the caller's map is not changed. The keywords list is sent as "keywords[]" by
        // addQueryParam.
        val allFilters = (filters ?: emptyMap()).toMutableMap().apply { put("keywords", keywords) }

        // The keywords argument replaces any "keywords" entry the caller already put in filters,
        // because put runs after the copy.
        return fetchPlaAds(
            cliUbid,
            pageName,
            pageType,
            productCount,
            allFilters,
            extraParams
        )
    }
    suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        pageName: String? = "",
        productCount: Int,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
        // HOME passes filters through unchanged, so null filters stay null and add nothing to the
        // query.
        val pageType = "HOME"
        return fetchPlaAds(cliUbid, pageName, pageType, productCount, filters, extraParams)
    }

    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        pageName: String? = "",
        productCount: Int,
        categories: List<Any>,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
        // A "categories" key already in filters is replaced by the categories argument.
        val pageType = "CATEGORY"
        // As with search, a null filters map counts as empty and still gets "categories" added.
        val allFilters = (filters ?: emptyMap()).toMutableMap().apply { put("categories", categories) }

        return fetchPlaAds(
            cliUbid,
            pageName,
            pageType,
            productCount,
            allFilters,
            extraParams
        )
    }

    suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        pageName: String? = "",
        productCount: Int,
        skuIds: List<Any>,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
        // PRODUCT and PURCHASE build the same filters, and only the page_type value sent differs.
        val pageType = "PRODUCT"
        // A null filters map counts as empty. The sku_ids are sent as "sku_ids[]" because the
        // value is a List.
        val allFilters = (filters ?: emptyMap()).toMutableMap().apply { put("sku_ids", skuIds) }

        return fetchPlaAds(
            cliUbid,
            pageName,
            pageType,
            productCount,
            allFilters,
            extraParams
        )
    }

    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        pageName: String? = "",
        productCount: Int,
        skuIds: List<Any>,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
        // An existing "sku_ids" entry in filters is replaced by skuIds.
        val pageType = "PURCHASE"
        // Same rule as the product page: null filters still send the sku_ids.
        val allFilters = (filters ?: emptyMap()).toMutableMap().apply { put("sku_ids", skuIds) }

        return fetchPlaAds(
            cliUbid,
            pageName,
            pageType,
            productCount,
            allFilters,
            extraParams
        )
    }

    /**
     * Fetches third-party ads for the given SKUs from the PLA domain using POST. It skips
     * buildQueryParams and addQueryParam, so lists keep their plain key (sku_ids, not sku_ids[])
     * and productCount stays an Int.
     */
    suspend fun fetchTpaPageAds(
        cliUbid: String,
        pageName: String? = "",
        productCount: Int,
        skuIds: List<Any>,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
            if (ConfigManager.isDebugEnabled()) {
                Log.d("OSMOS", "OSMOS: cli_ubid = $cliUbid")
                Log.d("OSMOS", "OSMOS: page_name = $pageName")
                Log.d("OSMOS", "OSMOS: product_count = $productCount")
                Log.d("OSMOS", "OSMOS: sku_ids = $skuIds")
                Log.d("OSMOS", "OSMOS: filters = $filters")
                Log.d("OSMOS", "OSMOS: extra_params = $extraParams")
            }
            val deferredResponse = CompletableDeferred<Map<String, Any>>()
        try {
            // Reads the same plaAds domain as the other PLA fetches, so a missing plaAds
            // configuration stops this fetch too.
            val baseUrl = ConfigManager.getConfig().plaAds?.domainUri ?: throw JSONException("PLA Ads")
            val clientId = ConfigManager.getString("client_id")

            // Fixed keys are written first, then filters and then extraParams are merged over
            // them. A filters entry named "sku_ids" therefore replaces skuIds, and an extraParams
            // entry replaces both.
            val data = mutableMapOf<String, Any>(
                "cli_ubid" to cliUbid,
                "pcnt" to productCount,
                "page_type" to "TPA",
                "client_id" to clientId,
                "sku_ids" to skuIds
            )
            // Only null is skipped. An empty pageName, which is the default, is still sent as
            // page_name, whereas buildQueryParams drops it.
            if (pageName != null) {
                data["page_name"] = pageName
            }
            if (filters != null) {
                data.putAll(filters)
            }
            if (extraParams != null) {
                data.putAll(extraParams)
            }
            // No query string is built here, because the data map is handed to callApi instead.
            val apiUrl = "$baseUrl/sda/v1"
            val callback = WebServiceInterface { response ->
                    deferredResponse.complete(response)
            }
            webService.callApi(apiUrl, "POST", null, data, callback)

        } catch (e: JSONException) {
            // Same error text as the PLA fetch. It is logged, and then the empty map is returned.
            val errorMsg = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": "PLA Ads parameters not configured at time of SDK initialization."
                }
            }
            """
            Log.e("OSMOS", "OSMOS:" + errorMsg)
                deferredResponse.complete(emptyMap())
        }
        return deferredResponse.await()
    }

    /**
     * From here on the deprecated snake_case methods only rename parameters and forward them
     * unchanged. Each ReplaceWith gives the camelCase call to switch to.
     */
    @Deprecated("Use fetchDisplayAdsWithAu instead", ReplaceWith("fetchDisplayAdsWithAu(cliUbid, pageType, productCount, adUnits, targetingParams, extraParams)"))
    suspend fun fetch_display_ads_with_au(
        cli_ubid: String, page_type: String, product_count: Int,
        ad_units: List<String>, targeting_params: Map<String, Any>? = emptyMap(),
        extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchDisplayAdsWithAu(cli_ubid, page_type, product_count, ad_units, targeting_params, extra_params)

    @Deprecated("Use fetchDisplayAdsWithPt instead", ReplaceWith("fetchDisplayAdsWithPt(cliUbid, pageName, pageType, productCount, filters, extraParams)"))
    suspend fun fetch_display_ads_with_pt(
        cli_ubid: String, page_type: String, product_count: Int,
        targeting_params: Map<String, Any>? = emptyMap(),
        extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchDisplayAdsWithPt(cli_ubid, page_type, product_count, targeting_params, extra_params)

    @Deprecated("Use fetchPlaAds instead", ReplaceWith("fetchPlaAds(cliUbid, pageName, pageType, productCount, filters, extraParams)"))
    private suspend fun fetch_pla_ads(
        cli_ubid: String, page_name: String? = "", page_type: String, product_count: Int,
        filters: Map<String, Any>? = emptyMap(), extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchPlaAds(cli_ubid, page_name, page_type, product_count, filters, extra_params)

    @Deprecated("Use fetchPlaSearchPageAds instead", ReplaceWith("fetchPlaSearchPageAds(cliUbid, pageName, productCount, keywords, filters, extraParams)"))
    suspend fun fetch_pla_search_page_ads(
        cli_ubid: String, page_name: String? = "", product_count: Int,
        keywords: List<Any>, filters: Map<String, Any>? = emptyMap(),
        extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchPlaSearchPageAds(cli_ubid, page_name, product_count, keywords, filters, extra_params)

    @Deprecated("Use fetchPlaHomePageAds instead", ReplaceWith("fetchPlaHomePageAds(cliUbid, pageName, productCount, filters, extraParams)"))
    suspend fun fetch_pla_home_page_ads(
        cli_ubid: String, page_name: String? = "", product_count: Int,
        filters: Map<String, Any>? = emptyMap(), extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchPlaHomePageAds(cli_ubid, page_name, product_count, filters, extra_params)

    @Deprecated("Use fetchPlaCategoryPageAds instead", ReplaceWith("fetchPlaCategoryPageAds(cliUbid, pageName, productCount, categories, filters, extraParams)"))
    suspend fun fetch_pla_category_page_ads(
        cli_ubid: String, page_name: String? = "", product_count: Int,
        categories: List<Any>, filters: Map<String, Any>? = emptyMap(),
        extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchPlaCategoryPageAds(cli_ubid, page_name, product_count, categories, filters, extra_params)

    @Deprecated("Use fetchPlaProductPageAds instead", ReplaceWith("fetchPlaProductPageAds(cliUbid, pageName, productCount, skuIds, filters, extraParams)"))
    suspend fun fetch_pla_product_page_ads(
        cli_ubid: String, page_name: String? = "", product_count: Int,
        sku_ids: List<Any>, filters: Map<String, Any>? = emptyMap(),
        extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchPlaProductPageAds(cli_ubid, page_name, product_count, sku_ids, filters, extra_params)

    @Deprecated("Use fetchPlaPurchasePageAds instead", ReplaceWith("fetchPlaPurchasePageAds(cliUbid, pageName, productCount, skuIds, filters, extraParams)"))
    suspend fun fetch_pla_purchase_page_ads(
        cli_ubid: String, page_name: String? = "", product_count: Int,
        sku_ids: List<Any>, filters: Map<String, Any>? = emptyMap(),
        extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchPlaPurchasePageAds(cli_ubid, page_name, product_count, sku_ids, filters, extra_params)

    @Deprecated("Use fetchTpaPageAds instead", ReplaceWith("fetchTpaPageAds(cliUbid, pageName, productCount, skuIds, filters, extraParams)"))
    suspend fun fetch_tpa_page_ads(
        cli_ubid: String, page_name: String? = "", product_count: Int,
        sku_ids: List<Any>, filters: Map<String, Any>? = emptyMap(),
        extra_params: Map<String, Any>? = emptyMap()
    ): Map<String, Any> =
        fetchTpaPageAds(cli_ubid, page_name, product_count, sku_ids, filters, extra_params)

    /**
     * Builds the display query map in a fixed write order: base keys, f_name, extraParams, au[],
     * then targetingParams. Later puts overwrite earlier ones, so a targeting key wins over
     * everything. For example, targetingParams {"pt": "X"} sends pt=X instead of pageType. Lists
     * here are not renamed with "[]", and only the ad units use that key.
     */
    private fun getQueryParam(
        isDisplayAuAds: Boolean,
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnit: List<String>? = null,
        targetingParams: Map<String, Any?>? = emptyMap(),
        extraParams: Map<String, Any?>? = emptyMap(),
        functionName: String? = null
    ): Map<String, Any?> {
        val clientId = ConfigManager.getString("client_id")
        // pcnt_au keeps productCount as an Int, unlike buildQueryParams, which turns pcnt into a
        // String.
        val queryParams = mutableMapOf<String, Any?>(
            "pt" to pageType,
            "pcnt_au" to productCount,
            "cli_ubid" to cliUbid,
            "client_id" to clientId,
        )

        if (functionName != null) {
            queryParams.put("f_name", functionName)
        }
        if (extraParams != null) {
            queryParams.putAll(extraParams)
        }
        // Both conditions are needed. An empty list or the page-type flag leaves the key out
        // entirely rather than sending an empty au[].
        if (!adUnit.isNullOrEmpty() && isDisplayAuAds) {
            queryParams.put("au[]", adUnit)
        }
        if (targetingParams != null) {
            queryParams.putAll(targetingParams)
        }
        return queryParams
    }


    /**
     * Builds the PLA query map in the order base keys, f_name, page_name, filters, then
     * extraParams. An extraParams key therefore replaces a filters key of the same name, and
     * either can replace a base key such as page_type. For example, filters {"keywords":
     * ["a","b"]} becomes "keywords[]" mapped to ["a","b"].
     */
    private fun buildQueryParams(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        pageName: String?,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap(),
        functionName: String? = null
    ): Map<String, Any?> {
        val clientId = ConfigManager.getString("client_id")
        // buildMap returns a read-only map once the block ends, so callers cannot add to the
        // result.
        return buildMap {
            put("cli_ubid", cliUbid)
            put("page_type", pageType)
            // pcnt is stored as text, so a productCount of 5 becomes "5".
            put("pcnt", productCount.toString())
            put("client_id", clientId)

            if (!functionName.isNullOrEmpty()) {
                put("f_name", functionName)
            }
            // The default "" and null are treated alike, and neither adds a page_name key.
            if (!pageName.isNullOrEmpty()) {
                put("page_name", pageName)
            }

            // Here this is the MutableMap that buildMap is building, so addQueryParam writes
            // straight into the result.
            filters?.forEach { (key, value) ->
                addQueryParam(this, key, value)
            }

            extraParams?.forEach { (key, value) ->
                addQueryParam(this, key, value)
            }
        }
    }

    // List values are sent under the key with a "[]" suffix
    private fun addQueryParam(params: MutableMap<String, Any?>, key: String, value: Any?) {
        // Only List values are renamed, while arrays, sets and maps keep their key. A list and a
        // plain value under the same base name land under different keys, for example "sku_ids[]"
        // and "sku_ids", and both stay in the map.
        when (value) {
            is List<*> -> params[key + "[]"] = value
            else -> params[key] = value
        }
    }
}
