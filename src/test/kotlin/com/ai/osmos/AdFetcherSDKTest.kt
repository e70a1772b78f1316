/*
 * Checks that AdFetcherSDK turns each call into the right request to a local server. Display ads
 * by unit and by page type go out as GET query strings. Product listing ads by page go out as GET
 * with list parameters as repeated keys ending in [], and TPA ads go out as a POST JSON body.
 * Every successful response carries the server's body text unchanged under response.data. It also
 * checks that fetches without configured sections return empty maps and send nothing, and how
 * WebService maps failures to error codes.
 */
package com.ai.osmos

import com.ai.osmos.AdFetcherSDK.AdFetcherSDK
import com.ai.osmos.network.WebService
import com.ai.osmos.network.WebServiceInterface
import com.ai.osmos.stubs.AdServerStandIn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFetcherSDKTest {

    /**
     * The body the server answers with; the tests compare the fetcher's response.data to it
     * verbatim.
     */
    private val document = adsDocument(adJson("u-1", "osmos_sdk/image/v1/b", """{"type": "IMAGE", "value": "x.png"}"""))
    private lateinit var server: AdServerStandIn
    private val fetcher = AdFetcherSDK()

    @After
    fun stop() = server.close()

    /**
     * Takes the raw body out of a response; a ClassCastException here means the response is not
     * shaped as response → data → String.
     */
    private fun data(response: Map<String, Any>) = ((response["response"] as Map<*, *>)["data"]) as String

    @Test
    fun displayAdsByAdUnitAndByPageType() = runBlocking {
        server = standInWithConfig(document)
        val byUnit = fetcher.fetchDisplayAdsWithAu("cli-1", "HOME", 2, listOf("unit_1", "unit_2"), mapOf("gender" to "f"))
        assertEquals(true, byUnit["status"])
        assertEquals(document, data(byUnit))
        // single() also proves exactly one request reached /v2/bsda. The extra map (gender) lands
        // as plain query keys beside the fixed ones.
        val query = server.requests("/v2/bsda").single().query
        assertEquals(listOf("unit_1", "unit_2"), query["au[]"])
        assertEquals(listOf("HOME"), query["pt"])
        assertEquals(listOf("2"), query["pcnt_au"])
        assertEquals(listOf("10088"), query["client_id"])
        assertEquals(listOf("cli-1"), query["cli_ubid"])
        assertEquals(listOf("f"), query["gender"])

        fetcher.fetchDisplayAdsWithPt("cli-1", "CATEGORY", 3)
        val byPage = server.requests("/v2/bsda/pt").single().query
        assertEquals(listOf("CATEGORY"), byPage["pt"])
        // By page type the au[] key is absent altogether, not sent empty.
        assertNull(byPage["au[]"])
    }

    @Test
    fun plaAdsSendPageTypeAndListsAsArrayKeys() = runBlocking {
        server = standInWithConfig(document)
        val response = fetcher.fetchPlaSearchPageAds("cli-1", "search", 4, listOf("shoe", "red"), mapOf("brand" to "x"))
        assertEquals(document, data(response))
        // Null filters still send the page's own list.
        fetcher.fetchPlaCategoryPageAds("cli-1", null, 4, listOf("c1"), null)
        fetcher.fetchPlaProductPageAds("cli-1", "", 4, listOf("s1", "s2"), null)
        fetcher.fetchPlaPurchasePageAds("cli-1", "", 4, listOf("s3"), null)
        fetcher.fetchPlaHomePageAds("cli-1", "", 4)
        fetcher.fetchPlaAds("cli-1", "", "CUSTOM", 1, mapOf("k" to "v"))
        fetcher.fetchPlaSearchPageAds("cli-1", "", 4, listOf("hat"), null)
        val requests = server.requests("/sda").map { it.query }
        // Each page method sets its own page_type in upper case, even when page_name is lower case
        // ("search"). fetchPlaAds instead sends the page type it is given.
        assertEquals(listOf("SEARCH", "CATEGORY", "PRODUCT", "PURCHASE", "HOME", "CUSTOM", "SEARCH"), requests.map { it.getValue("page_type").single() })
        assertEquals(listOf("shoe", "red"), requests[0]["keywords[]"])
        assertEquals(listOf("x"), requests[0]["brand"])
        assertEquals(listOf("search"), requests[0]["page_name"])
        assertEquals(listOf("4"), requests[0]["pcnt"])
        assertEquals(listOf("c1"), requests[1]["categories[]"])
        // A null page name leaves page_name out of the query.
        assertNull(requests[1]["page_name"])
        assertEquals(listOf("s1", "s2"), requests[2]["sku_ids[]"])
        assertEquals(listOf("s3"), requests[3]["sku_ids[]"])
        assertEquals(listOf("v"), requests[5]["k"])
        assertEquals(listOf("hat"), requests[6]["keywords[]"])
    }

    @Test
    fun tpaAdsPostAJsonBody() = runBlocking {
        server = standInWithConfig(document)
        val response = fetcher.fetchTpaPageAds("cli-1", "", 2, listOf("s1"), mapOf("f" to 1))
        assertEquals(document, data(response))
        // TPA uses its own path and POST. Lists become JSON arrays, and filter values keep their
        // JSON type, so f stays the number 1.
        val request = server.requests("/sda/v1").single()
        assertEquals("POST", request.method)
        val body = JSONObject(request.body)
        assertEquals("TPA", body.getString("page_type"))
        assertEquals("s1", body.getJSONArray("sku_ids").getString(0))
        assertEquals("", body.getString("page_name"))
        assertEquals(1, body.getInt("f"))
        assertEquals("10088", body.getString("client_id"))
    }

    @Test
    fun missingSectionsGiveEmptyMapsAndSendNothing() = runBlocking {
        server = standInWithConfig(document, sections = emptyList())
        // With no sections configured, every kind of fetch returns an empty map and the server
        // sees no request at all.
        assertTrue(fetcher.fetchDisplayAdsWithAu("c", "HOME", 1, listOf("u")).isEmpty())
        assertTrue(fetcher.fetchDisplayAdsWithPt("c", "HOME", 1).isEmpty())
        assertTrue(fetcher.fetchPlaHomePageAds("c", "", 1).isEmpty())
        assertTrue(fetcher.fetchTpaPageAds("c", "", 1, listOf("s")).isEmpty())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun webServiceMapsBadStatusUnreachableHostAndBadMethod() = runBlocking {
        server = standInWithConfig(document)
        // Bridges WebService's callback to a suspend call with a CompletableDeferred. Every case
        // here must report status false, and the helper returns the error map.
        suspend fun call(url: String, method: String = "GET"): Map<*, *> {
            val result = CompletableDeferred<Map<String, Any>>()
            WebService().callApi(url, method, callback = WebServiceInterface { result.complete(it) })
            val response = result.await()
            assertFalse(response["status"] as Boolean)
            return response["error"] as Map<*, *>
        }
        assertEquals("ERROR_BAD_STATUS", call("${server.url}/nothing-here")["code"])
        assertTrue((call("${server.url}/nothing-here")["data"] as String).startsWith("HTTP 404"))
        // Binding port 0 picks a free port, and closing it at once leaves a port nothing listens
        // on, so the connection is refused.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        assertEquals("ERROR_BAD_RESPONSE", call("http://127.0.0.1:$closedPort/v2/bsda")["code"])
        // An unsupported method such as PATCH gets ERROR_BAD_URL, the same code as a string that
        // is not a URL.
        assertEquals("ERROR_BAD_URL", call("${server.url}/v2/bsda", "PATCH")["code"])
        assertEquals("ERROR_BAD_URL", call("not a url")["code"])
    }
}
