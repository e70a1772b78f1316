package com.ai.osmos

import com.ai.osmos.EventSDK.RegisterEvent
import com.ai.osmos.stubs.AdServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterEventTest {

    /**
     * Assigned at the start of each test; stop throws if a test ends before that assignment.
     */
    private lateinit var server: AdServerStandIn
    private val events = RegisterEvent()

    @After
    fun stop() = server.close()

    /**
     * Takes the one /events request with this event_name and keeps each key's single value, so it
     * throws if the event arrived twice or a key repeats.
     */
    private fun AdServerStandIn.event(name: String) = events(name).single().query.mapValues { it.value.single() }

    @Test
    fun eachEventReachesItsPathWithItsWhitelistedFields() = runBlocking {
        server = standInWithConfig()
        // Clicks go to /aclick; the unlisted "other" key is expected to be dropped and no
        // event_name sent.
        val click = events.registerAdClickEvent("cli-1", "u-1", mapOf("seller_id" to "m1", "other" to "x"))
        assertEquals(true, click["status"])
        val clickQuery = server.requests("/aclick").single().query
        assertEquals(listOf("u-1"), clickQuery["uclid"])
        assertEquals(listOf("m1"), clickQuery["seller_id"])
        // client_id comes from the config set by standInWithConfig, not from the call.
        assertEquals(listOf("10088"), clickQuery["client_id"])
        assertNull(clickQuery["event_name"])
        assertNull(clickQuery["other"])

        events.registerViewProductEvent("cli-1", "sku-1", "199", "m1", mapOf("other" to "x"))
        events.registerAdd2CartEvent("cli-1", "sku-2", extraParams = mapOf("product_quantities" to "3"))
        // Product A has no quantity or seller while B has both, to show how gaps are joined.
        events.registerPurchaseEvent("cli-1", 250, "order-1", listOf(RegisterEvent.Product("A", "10", null), RegisterEvent.Product("B", "5", "2", "m1")))
        events.registerAdImpressionEvent("cli-1", "u-1", 2)
        events.registerVideoProgressEvent("cli-1", "u-1", 3, 30)
        events.registerVideoActionEvent("cli-1", "u-1", 4, "mute")

        val view = server.event("viewproduct")
        // event_time is removed because it differs on every run; product_quantities defaults to
        // "1" when the call gives none.
        assertEquals(mapOf("sku_id" to "sku-1", "product_prices" to "199", "seller_id" to "m1", "product_quantities" to "1", "client_id" to "10088", "cli_ubid" to "cli-1", "event_name" to "viewproduct"), view - "event_time")
        assertEquals("3", server.event("funnel_add2cart")["product_quantities"])
        val purchase = server.event("funnel_salecomplete")
        // Per-product values are joined with "|" in product order.
        assertEquals("A|B", purchase["sku_id"])
        assertEquals("10|5", purchase["product_prices"])
        // A missing value keeps its place, so each list lines up with sku_id.
        assertEquals("|2", purchase["product_quantities"])
        assertEquals("|m1", purchase["seller_id"])
        assertEquals("250", purchase["sales"])
        assertEquals("order-1", purchase["item_identifier"])
        assertEquals("2", server.event("funnel_impression")["position"])
        assertEquals("30", server.event("funnel_video_progress")["video_duration_sec"])
        assertEquals("mute", server.event("funnel_video_action")["action_type"])
        // Events and clicks alike are expected to be sent as POST.
        assertTrue(server.requests.all { it.method == "POST" })
    }

    @Test
    fun noRegisterEventSectionGivesEmptyMaps() = runBlocking {
        // Leaving out register_event gives events no domain_uri to send to.
        server = standInWithConfig(sections = listOf("display_ads"))
        assertTrue(events.registerAdClickEvent("cli-1", "u-1").isEmpty())
        assertTrue(events.registerViewProductEvent("cli-1", "sku-1").isEmpty())
        assertTrue(server.requests.isEmpty())
    }
}
