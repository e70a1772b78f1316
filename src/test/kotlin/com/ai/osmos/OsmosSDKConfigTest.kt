/*
 * Checks ConfigManager's loading of the JSON config and the initialize overloads that feed it. The
 * sources are a JSON string, a map, a raw resource id read through the context's Resources, and a
 * Config object. Each successful load replaces the previous one whole, so sections missing from
 * the new source become null. Bad or empty input clears the config, so getConfig throws, while a
 * resource id of 0 leaves it unchanged. ConfigManager is reached statically, so state carries over
 * between tests, and each test loads what it needs first.
 */
package com.ai.osmos

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import org.robolectric.RuntimeEnvironment
import com.ai.osmos.utils.Config
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.DisplayAdConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OsmosSDKConfigTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    private val json = """
        {"client_id": "10088", "debug": true,
         "display_ads": {"domain_uri": "http://127.0.0.1:1", "close_button_sec": 4, "pip_ad_height": 300},
         "pla_ads": {"domain_uri": "http://127.0.0.1:2"},
         "register_event": {"domain_uri": "http://127.0.0.1:3", "video_progress_sec": 5}}
    """.trimIndent()

    @Test
    fun initializeFromStringMapAndRawResourceLoadsEverySection() {
        ConfigManager.loadConfigFromString(json)
        val config = ConfigManager.getConfig()
        assertEquals("10088", config.clientId)
        assertTrue(ConfigManager.isDebugEnabled())
        // The two values the JSON does not set come out as 500 and 0. close_button_sec 4 and
        // pip_ad_height 300 come from the JSON.
        assertEquals(DisplayAdConfig("http://127.0.0.1:1", 500, 4, 300, 0), config.displayAds)
        assertEquals("http://127.0.0.1:2", config.plaAds?.domainUri)
        assertEquals(5, config.registerEvent?.videoProgressSec)

        OsmosSDK.initialize(app, mapOf("client_id" to "7", "register_event" to mapOf("domain_uri" to "http://h")))
        assertEquals("7", ConfigManager.getString("client_id"))
        // The map has no display_ads, so that section from the earlier string load is gone.
        assertNull(ConfigManager.getConfig().displayAds)
        assertEquals("http://h", ConfigManager.getConfig().registerEvent?.domainUri)
        assertEquals(app, OsmosSDK.getContext())

        // An app's R.raw config, read through its Resources.
        val withRaw = object : ContextWrapper(app) {
            override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun openRawResource(id: Int) = json.byteInputStream()
            }
        }
        OsmosSDK.initialize(withRaw, 42)
        assertEquals("10088", ConfigManager.getString("client_id"))
        assertEquals("http://127.0.0.1:3", ConfigManager.getConfig().registerEvent?.domainUri)
    }

    @Test
    fun initializeWithConfigObjectGivesTheClientIdThatFetchesRead() {
        // Clears whatever earlier loads left, so the Config object is the only source.
        ConfigManager.loadConfigFromString("")
        OsmosSDK.initialize(app, Config("55", false, null, null, null))
        assertEquals("55", ConfigManager.getString("client_id"))
        assertTrue(ConfigManager.isConfigLoaded())
    }

    @Test
    fun badOrEmptyConfigLeavesNoConfig() {
        for (bad in listOf("", "{not json", " ")) {
            ConfigManager.loadConfigFromString(json)
            ConfigManager.loadConfigFromString(bad)
            assertFalse(bad, ConfigManager.isConfigLoaded())
            assertFalse(ConfigManager.isDebugEnabled())
            // With nothing loaded, getConfig throws instead of returning null.
            assertTrue(runCatching { ConfigManager.getConfig() }.isFailure)
        }
        ConfigManager.loadConfigFromString(json)
        OsmosSDK.initialize(app, emptyMap<String, Any>())
        assertFalse(ConfigManager.isConfigLoaded())

        // A resource id of 0 only logs and keeps what was loaded.
        ConfigManager.loadConfigFromString(json)
        OsmosSDK.initialize(app, 0)
        assertEquals("10088", ConfigManager.getString("client_id"))
    }
}
