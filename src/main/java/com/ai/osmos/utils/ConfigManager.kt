package com.ai.osmos.utils

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * Central configuration manager for the SDK.
 *
 * Supports both:
 * - Legacy resource-based configuration
 * - New structured configuration model
 *
 * Provides thread-safe loading and parsing (best-effort atomic swap).
 */
object ConfigManager {

    private const val TAG = "ConfigManager"

    // Primary (legacy) config JSON representation.
    @Volatile
    private var configData: JSONObject? = null

    // Parsed structured config.
    @Volatile
    private var structuredConfig: Config? = null

    // Cached debug flag for quick access.
    @Volatile
    private var isDebugMode: Boolean = false

    // Internal lock to serialize loads and provide best-effort atomic swap.
    private val loadLock = Any()

    /**
    * Returns the currently loaded structured [Config].
    * Throws [IllegalStateException] if config hasn't been loaded yet.
    */
    fun getConfig(): Config = structuredConfig ?: throw IllegalStateException("Config not loaded")

    /**
    * Load configuration from a raw resource.
    *
    * @param context Android context (application or activity)
    * @param resourceId Resource ID (e.g. R.raw.config)
    */
    fun loadConfig(context: Context, resourceId: Int) {
        // Parse into locals first and assign fields only after every step succeeds, so a throw
        // never leaves a half-updated mix of old and new state. The catch then clears everything.
        synchronized(loadLock) {
            // A resourceId of 0 or less only logs. Unlike the empty-string and empty-map cases,
            // the existing state is kept.
            if (resourceId > 0) {
                try {
                    // Read raw JSON from resources.
                    context.resources.openRawResource(resourceId).use { inputStream ->
                        val jsonString = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }

                        // Prepare local variables and parse before swapping.
                        val newConfig = JSONObject(jsonString)
                        val newDebug = newConfig.optBoolean("debug", false)
                        val newStructured = parseStructuredConfig(newConfig)

                        // Atomically swap in-memory references.
                        configData = newConfig
                        isDebugMode = newDebug
                        structuredConfig = newStructured
                    }
                } catch (e: Exception) {
                    // logConfigError takes loadLock again. JVM monitors are reentrant, so this
                    // does not deadlock.
                    logConfigError(e)
                }
            } else {
                Log.e(TAG, "OSMOS: osmos_config.json not found in project root.")
            }
        }
    }

    /**
    * Load configuration from a raw JSON string.
    */
    fun loadConfigFromString(jsonString: String) {
        synchronized(loadLock) {
            // Only an empty string takes the else branch. A blank or malformed string fails in
            // JSONObject, and logConfigError clears state instead.
            if (jsonString.isNotEmpty()) {
                try {
                    // Parse string into a local JSONObject first.
                    val newConfig = JSONObject(jsonString)
                    val newDebug = newConfig.optBoolean("debug", false)
                    val newStructured = parseStructuredConfig(newConfig)

                    // Atomically swap references.
                    configData = newConfig
                    isDebugMode = newDebug
                    structuredConfig = newStructured
                } catch (e: Exception) {
                    logConfigError(e)
                }
            } else {
                Log.e(TAG, "OSMOS: Configuration string is empty.")
                // Reset state when no string provided.
                configData = null
                structuredConfig = null
                isDebugMode = false
            }
        }
    }

    /**
    * Load configuration from a generic map.
    */
    fun loadConfigFromMap(configMap: Map<String, Any>) {
        synchronized(loadLock) {
            if (configMap.isNotEmpty()) {
                try {
                    // Parse into local JSONObject first.
                    val newConfig = JSONObject(configMap)
                    val newDebug = newConfig.optBoolean("debug", false)
                    val newStructured = parseStructuredConfig(newConfig)

                    // Atomic swap.
                    configData = newConfig
                    isDebugMode = newDebug
                    structuredConfig = newStructured
                } catch (e: Exception) {
                    logConfigError(e)
                }
            } else {
                Log.e(TAG, "OSMOS: Configuration map is empty.")
                // Reset state when no config.
                configData = null
                structuredConfig = null
                isDebugMode = false
            }
        }
    }

    /**
     * Takes no lock. configData gets the client id and debug flag, so getString("client_id"),
     * which every fetch and event reads, works after this load too.
     */
    fun loadConfigFromData(context: Context, config: Config) {
        try {
            configData = JSONObject().put("client_id", config.clientId).put("debug", config.debug)
            isDebugMode = config.debug
            structuredConfig = config
        } catch (e: Exception) {
            logConfigError(e)
        }
    }

    private fun logConfigError(e: Exception) {
        val sampleConfig = """
            {
              "client_id": "<osmos_client_id>",
              "debug": false,
              "register_event": {
                "domain_uri": "<osmos_register_event_domain>",
                "connection_timeout": 500
              }
            }
        """.trimIndent()

        Log.e(TAG, "OSMOS: Error reading or parsing config: ${e.message}")
        Log.e(TAG, "OSMOS: osmos_config.json should be in the following format: $sampleConfig")

        // Reset configuration state on parse error.
        synchronized(loadLock) {
            configData = null
            structuredConfig = null
            isDebugMode = false
        }
    }

    // Helper methods
    
    fun isConfigLoaded(): Boolean {
        // Config is loaded if we have parsed configData (may contain only register_event).
        return configData != null
    }

    fun isDebugEnabled(): Boolean {
        // Returns cached debug flag.
        return isDebugMode
    }

    fun getStructuredConfig(): Config {
        return structuredConfig ?: throw IllegalStateException("Config not loaded.")
    }

    /**
     * Throws JSONException both when nothing is loaded and when the key is missing. Non-string
     * values come back converted to text.
     */
    fun getString(key: String): String {
        synchronized(loadLock) {
            // Access raw config map by key.
            return configData?.getString(key) ?: throw JSONException("Key '$key' not found in config")
        }
    }

    /**
     * A missing client_id yields an empty string rather than an error. Sections absent from the
     * JSON stay null.
     */
    private fun parseStructuredConfig(json: JSONObject): Config {
        val clientId = json.optString("client_id", "")
        val debug = json.optBoolean("debug", false)

        // Parse optional nested sections if present in the JSON.
        val displayAds = json.optJSONObject("display_ads")?.let { parseAdConfigDisplay(it) }
        val plaAds = json.optJSONObject("pla_ads")?.let { parseAdConfigPLA(it) }

        val registerEvent = json.optJSONObject("register_event")?.let { parseAdConfigRegisterEvent(it) }

        return Config(
            clientId = clientId,
            debug = debug,
            displayAds = displayAds,
            plaAds = plaAds,
            registerEvent = registerEvent
        )
    }

    private fun parseAdConfigPLA(ad: JSONObject): PLAAdConfig {
        val domainUri = ad.optString("domain_uri", "")
        // 500 is used when the key is absent or its value is not numeric.
        val connectionTimeout = ad.optInt("connection_timeout", 500)

        return PLAAdConfig(
            domainUri = domainUri,
            connectionTimeout = connectionTimeout
        )
    }
    
    /**
     * video_progress_sec has no explicit default, so an absent key gives 0.
     */
    private fun parseAdConfigRegisterEvent(ad: JSONObject): RegisterEventConfig {
        return RegisterEventConfig(
            domainUri = ad.optString("domain_uri", ""),
            connectionTimeout = ad.optInt("connection_timeout", 500),
            videoProgressSec = ad.optInt("video_progress_sec")
        )
    }

    /**
     * The Int fields fall back to 0, never null, when keys are missing or not numbers.
     */
    private fun parseAdConfigDisplay(ad: JSONObject): DisplayAdConfig {
        return DisplayAdConfig(
            domainUri = ad.optString("domain_uri", ""),
            connectionTimeout = ad.optInt("connection_timeout", 500),
            closeButtonSec = ad.optInt("close_button_sec"),
            pipAdHeight =  ad.optInt("pip_ad_height"),
            pipAdWidth =  ad.optInt("pip_ad_width")
        )
    }
}
