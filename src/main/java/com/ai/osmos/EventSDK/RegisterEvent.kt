/*
 * Sends ad-click and funnel tracking events as POST requests to the register-event domain taken
 * from the SDK configuration. Each public register method builds its own event fields, lays them
 * over the caller's extra params and hands them on. Ad clicks go to getQueryParam directly; other
 * events go through registerTrackingEvent. getQueryParam adds client_id, cli_ubid and the event
 * time, and keeps only the keys allowed for that event name. trackEventsProcessor then builds the
 * URL, calls WebService and suspends until the callback supplies the response map. A missing
 * domain is logged as a configuration error and gives an empty map, and the snake_case deprecated
 * methods forward to the camelCase ones.
 */
package com.ai.osmos.EventSDK

import android.util.Log
import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.ConfigManager
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONException

/**
 * Holds no state except its WebService, so one instance can send any number of events; every
 * public method is suspend and must be called from a coroutine.
 */
class RegisterEvent {
    private val webService = WebService()
    
    // Data class for product information
    data class Product(
        val sku_id: String,
        val product_prices: String?,
        val product_quantities: String?,
        val merchant_id: String? = null
    )
    
    // Function to track events processor
    private suspend fun trackEventsProcessor(urlPath: String, params: Map<String, Any?>): Map<String, Any?> {
        // Turns WebService's callback into a suspend result: the method returns only after the
        // callback has called complete on this deferred.
        val deferredResponse = CompletableDeferred<Map<String, Any?>>()

        if(ConfigManager.isDebugEnabled()){
            Log.d("OSMOS", "OSMOS = $params")
        }

        // The event params are handed only to buildUrl, and callApi gets null for both remaining
        // arguments, so the built URL is all the request carries of them.
        val apiUrl = WebConstants.buildUrl(urlPath,params)
        webService.callApi(apiUrl,"POST",null, null) { response ->
            deferredResponse.complete(response)
        }
        return deferredResponse.await()
    }

    suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        extraParams: Map<String, Any?>? = null
    ): Map<String, Any?> {
        // uclid goes in first and the extras are added after it, so an extras entry named uclid
        // replaces the argument. The other events work the other way round, letting their own
        // fields win.
        val mergedParams = mutableMapOf<String, Any?>()
        mergedParams["uclid"] = uclid
        extraParams?.let {
            mergedParams.putAll(it)
        }

        // The "ad_click" name adds no event_name, and from the merged map it keeps only uclid and
        // seller_id; every other extra key is dropped.
        val queryParams = getQueryParam(cliUbid, "ad_click", mergedParams)
        
        try {
            // A missing register event domain is reported as a configuration error
            val baseUrl = ConfigManager.getConfig().registerEvent?.domainUri
                ?: throw JSONException("register event parameter")
            // Ad clicks post to /aclick, while all other events share /events and are told apart
            // by event_name.
            val urlPath = "$baseUrl/aclick"
            return trackEventsProcessor(urlPath, queryParams)
        } catch (e: JSONException) {
            val error = """
            { 
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": "Register event parameters not configured at time of SDK initialization"
                }
            }
            """
            Log.e("OSMOS", "OSMOS:$error")
            // Callers get an empty map rather than the error JSON, which is only written to the
            // log.
            return emptyMap()
        }
    }
    
    // Function for tracking events
    private suspend fun registerTrackingEvent(
        cliUbid: String,
        eventName: String,
        extraParams: Map<String, Any?>
    ): Map<String, Any?> {
        // Shared by every event except ad click: the query params are filtered before the domain
        // is checked, and a missing domain ends in the same logged error and empty map.
        val queryParams = getQueryParam(cliUbid, eventName, extraParams)
        
        try {
            // A missing register event domain is reported as a configuration error
            val baseUrl = ConfigManager.getConfig().registerEvent?.domainUri
                ?: throw JSONException("register event parameter")
            val urlPath = "$baseUrl/events"
            return trackEventsProcessor(urlPath, queryParams)
        } catch (e: JSONException) {
            val error = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": "Register event parameters not configured at time of SDK initialization"
                }
            }
            """
            Log.e("OSMOS", "OSMOS:$error")
            return emptyMap()
        }
    }
    
    // View product event
    suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String? = null,
        merchantId: String? = null,
        extraParams: Map<String, Any?>? = null
    ): Map<String, Any?> {
        val eventName = "viewproduct"
        // Null price or merchant id are left out instead of sent empty. merchantId is sent under
        // the key seller_id, and with no product_quantities key getQueryParam sends "1".
        val eventParams = mapOf(
            "sku_id" to skuId
        ) +
        listOfNotNull(
            productPrices?.let { "product_prices" to it },
            merchantId?.let { "seller_id" to it }
        ).toMap()
        
        // addExtraParams lets these event fields overwrite extras with the same key, so
        // extraParams cannot replace sku_id.
        return registerTrackingEvent(cliUbid, eventName, addExtraParams(extraParams, eventParams))
    }
    
    // Add to cart event
    suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String? = null,
        merchantId: String? = null,
        extraParams: Map<String, Any?>? = null
    ): Map<String, Any?> {
        // Builds the same fields as the view-product event, under its own event name.
        val eventName = "funnel_add2cart"
        val eventParams = mapOf<String, Any>("sku_id" to skuId) +
            listOfNotNull(
                productPrices?.let { "product_prices" to it },
                merchantId?.let { "seller_id" to it }
            ).toMap()
        
        return registerTrackingEvent(cliUbid, eventName, addExtraParams(extraParams, eventParams))
    }
    
    // Purchase complete event
    suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<RegisterEvent.Product>,
        extraParams: Map<String, Any?>? = null
    ): Map<String, Any?> {
        val eventName = "funnel_salecomplete"

        // Null prices, quantities and merchant ids are sent empty, so each list lines up with
        // sku_id. Products A (price "10", qty null) and B (price "5", qty "2") give product_prices
        // "10|5", product_quantities "|2" and sku_id "A|B".
        val productPrices = products.map { it.product_prices.orEmpty() }.joinToString("|")
        // This key is always set, even to "" for an empty product list, so the default quantity of
        // "1" never applies to purchases.
        val productQuantities = products.map { it.product_quantities.orEmpty() }.joinToString("|")
        val skuIds = products.map { it.sku_id }.joinToString("|")

        // seller_id is sent only if some product has a merchant. Merchants null and "M2" give
        // "|M2", while all null leaves the key out.
        val merchantIdList = products.map { it.merchant_id.orEmpty() }
        val merchantIds = if (merchantIdList.any { it.isNotEmpty() }) merchantIdList.joinToString("|") else null

        // sales stays an Int here and is passed to the URL builder as given; item_identifier
        // carries the order id.
        val eventParams = mutableMapOf<String, Any>(
            "sales" to sales,
            "item_identifier" to orderId,
            "product_prices" to productPrices,
            "product_quantities" to productQuantities,
            "sku_id" to skuIds
        )

        merchantIds?.let { eventParams["seller_id"] = it }

        return registerTrackingEvent(cliUbid, eventName, addExtraParams(extraParams, eventParams))
    }
    
    // Ad impression event
    suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int? = null,
        extraParams: Map<String, Any?>? = null
    ): Map<String, Any?> {
        val eventName = "funnel_impression"
        val eventParams = mutableMapOf<String, Any>("uclid" to uclid)
        
        // With no position, the impression sends only uclid and the base fields.
        position?.let { eventParams["position"] = it }

        return registerTrackingEvent(cliUbid, eventName, addExtraParams(extraParams, eventParams))
    }

    // Video progress event
    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        videoDurationSec: Int,
        extraParams: Map<String, Any?>? = null
    ): Map<String, Any?> {
        val eventName = "funnel_video_progress"
        // Both durations are whole seconds as given by the caller; nothing here checks that the
        // view time is within the duration.
        val eventParam = mutableMapOf<String, Any>(
            "uclid" to uclid,
            "video_view_sec" to videoViewSec,
            "video_duration_sec" to videoDurationSec
        )

        return registerTrackingEvent(cliUbid, eventName, addExtraParams(extraParams, eventParam))
    }

    // Video action event
    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        actionType: String,
        extraParams: Map<String, Any?>? = null
    ): Map<String, Any?> {
        val eventName = "funnel_video_action"
        // action_type is passed through as any string, since no set of allowed actions is checked
        // here.
        val eventParam = mutableMapOf<String, Any>(
            "uclid" to uclid,
            "video_view_sec" to videoViewSec,
            "action_type" to actionType
        )

        return registerTrackingEvent(cliUbid, eventName, addExtraParams(extraParams, eventParam))
    }
    
    // Backward compatibility methods (deprecated)
    @Deprecated("Use trackEventsProcessor instead", ReplaceWith("trackEventsProcessor(urlPath, params)"))
    private suspend fun track_events_processor(url_path: String, params: Map<String, Any?>): Map<String, Any?> = 
        trackEventsProcessor(url_path, params)
    
    /**
     * Each snake_case method forwards its arguments unchanged in the same order, so its behaviour
     * and result match the camelCase method.
     */
    @Deprecated("Use registerAdClickEvent instead", ReplaceWith("registerAdClickEvent(cliUbid, uclid, extraParams)"))
    suspend fun register_adclick_event(cli_ubid: String, uclid: String, extra_params: Map<String, Any?>? = null): Map<String, Any?> = 
        registerAdClickEvent(cli_ubid, uclid, extra_params)
    
    @Deprecated("Use registerTrackingEvent instead", ReplaceWith("registerTrackingEvent(cliUbid, eventName, extraParams)"))
    private suspend fun register_tracking_event(cli_ubid: String, event_name: String, extra_params: Map<String, Any?>): Map<String, Any?> = 
        registerTrackingEvent(cli_ubid, event_name, extra_params)
    
    @Deprecated("Use registerViewProductEvent instead", ReplaceWith("registerViewProductEvent(cliUbid, skuId, productPrices, merchantId, extraParams)"))
    suspend fun register_viewproduct_event(cli_ubid: String, sku_id: String, product_prices: String? = null, merchant_id: String? = null, extra_params: Map<String, Any?>? = null): Map<String, Any?> = 
        registerViewProductEvent(cli_ubid, sku_id, product_prices, merchant_id, extra_params)
    
    @Deprecated("Use registerAdd2CartEvent instead", ReplaceWith("registerAdd2CartEvent(cliUbid, skuId, productPrices, merchantId, extraParams)"))
    suspend fun register_add2cart_event(cli_ubid: String, sku_id: String, product_prices: String? = null, merchant_id: String? = null, extra_params: Map<String, Any?>? = null): Map<String, Any?> = 
        registerAdd2CartEvent(cli_ubid, sku_id, product_prices, merchant_id, extra_params)
    
    @Deprecated("Use registerPurchaseEvent instead", ReplaceWith("registerPurchaseEvent(cliUbid, sales, orderId, products, extraParams)"))
    suspend fun register_purchase_event(cli_ubid: String, sales: Int, order_id: String, products: List<Product>, extra_params: Map<String, Any?>? = null): Map<String, Any?> = 
        registerPurchaseEvent(cli_ubid, sales, order_id, products, extra_params)
    
    @Deprecated("Use registerAdImpressionEvent instead", ReplaceWith("registerAdImpressionEvent(cliUbid, uclid, position, extraParams)"))
    suspend fun register_adimpression_event(cli_ubid: String, uclid: String, position: Int? = null, extra_params: Map<String, Any?>? = null): Map<String, Any?> = 
        registerAdImpressionEvent(cli_ubid, uclid, position, extra_params)
    
    @Deprecated("Use registerVideoProgressEvent instead", ReplaceWith("registerVideoProgressEvent(cliUbid, uclid, videoViewSec, videoDurationSec, extraParams)"))
    suspend fun register_video_progress_event(cli_ubid: String, uclid: String, video_view_sec: Int, video_duration_sec: Int, extra_params: Map<String, Any?>? = null): Map<String, Any?> = 
        registerVideoProgressEvent(cli_ubid, uclid, video_view_sec, video_duration_sec, extra_params)
    
    @Deprecated("Use registerVideoActionEvent instead", ReplaceWith("registerVideoActionEvent(cliUbid, uclid, videoViewSec, actionType, extraParams)"))
    suspend fun register_video_action_event(cli_ubid: String, uclid: String, video_view_sec: Int, action_type: String, extra_params: Map<String, Any?>? = null): Map<String, Any?> = 
        registerVideoActionEvent(cli_ubid, uclid, video_view_sec, action_type, extra_params)
    
    // Helper function to get current time in milliseconds
    fun currentTime(): Long = System.currentTimeMillis()
    
    // Helper function to build query parameters
    private fun getQueryParam(cliUbid: String, eventName: String, extraParams: Map<String, Any?>): MutableMap<String, Any?> {
        // event_time is read when the params are built, in milliseconds since the epoch, so it
        // marks the send time rather than the moment the event happened.
        val queryParams = mutableMapOf<String, Any?>(
            "client_id" to ConfigManager.getString("client_id"),
            "cli_ubid" to cliUbid,
            "event_time" to currentTime()
        )
        
        // Ad clicks are the only event without event_name, since their endpoint alone identifies
        // them.
        if (eventName != "ad_click") {
            queryParams["event_name"] = eventName
        }
        
        // Acts as an allow-list: for each event name, only these keys are copied from extraParams,
        // and any other caller extras are dropped.
        val paramMappings = mapOf<String, List<String>>(
            "viewproduct" to listOf("product_prices", "sku_id", "seller_id", "product_quantities"),
            "funnel_add2cart" to listOf("product_prices", "sku_id", "seller_id", "product_quantities"),
            "funnel_salecomplete" to listOf("product_prices", "product_quantities", "sku_id", "seller_id", "sales", "item_identifier"),
            "funnel_impression" to listOf("uclid", "position"),
            "ad_click" to listOf("uclid", "seller_id"),
            "funnel_video_progress" to listOf("uclid", "video_view_sec", "video_duration_sec"),
            "funnel_video_action" to listOf("uclid", "video_view_sec", "action_type")
        )

        // An unknown event name gets an empty list, so only client_id, cli_ubid, event_time and
        // event_name are sent.
        val allowedKeys = paramMappings[eventName] ?: listOf()
        
        allowedKeys.forEach { key ->
            if (key == "product_quantities" && !extraParams.containsKey(key)) {
                if(ConfigManager.isDebugEnabled()){
                    Log.d("OSMOS", "OSMOS: Default product_quantities `1` applied")
                }
                queryParams[key] = "1"
            } else {
                // A null value leaves the key out instead of sending it empty.
                extraParams[key]?.let { queryParams[key] = it }
            }
        }
        
        return queryParams
    }
    
    // Helper function to merge the event params over the extra params
    private fun addExtraParams(baseParams: Map<String, Any?>?, newParams: Map<String, Any?>): MutableMap<String, Any?> {
        // Copies baseParams into a new map, so the caller's extras map is never changed, and null
        // extras become an empty map.
        val updatedParams = baseParams?.toMutableMap() ?: mutableMapOf()
        // Runs after the copy so the event's own fields win on a key clash: extras {sku_id: "X"}
        // with event {sku_id: "A"} send "A".
        updatedParams.putAll(newParams)
        return updatedParams
    }
}
