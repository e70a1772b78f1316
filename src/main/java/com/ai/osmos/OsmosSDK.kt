package com.ai.osmos

import android.content.Context

import com.ai.osmos.utils.Config
import com.ai.osmos.utils.ConfigManager

object OsmosSDK {
    /**
     * Null until an initialize overload runs; each later call replaces it.
     */
    internal var applicationContext: Context? = null

    /**
     * Initialize the SDK with the given context and config resource ID.
     */
    fun initialize(context: Context, osmosConfig: Int) {
        // Holding the application context, not the caller's, avoids keeping a destroyed Activity
        // alive.
        applicationContext = context.applicationContext  // Store application context
        ConfigManager.loadConfig(context, osmosConfig)
    }

    /**
     * Initialize the SDK with the given context and config Map.
     * Stores application context and loads the provided config map.
     */
    fun initialize(
        context: Context,
        configMap: Map<String, Any>
    ) {
        applicationContext = context.applicationContext  // Store application context
        ConfigManager.loadConfigFromMap(configMap)
    }

    /**
     * Initialize the SDK with the given context and config object.
     * This sets the application context and loads the config data.
     */
     fun initialize(
        context: Context,
        config: Config // This will directly hold the data as an object
    ) {
        applicationContext = context.applicationContext  // Store application context
        ConfigManager.loadConfigFromData(context,config)
    }



    /**
     * Get the application context stored in the SDK.
     */
    fun getContext(): Context? {
        // Uninitialized use logs an error and returns null rather than throwing, so callers must
        // handle null.
        if (applicationContext == null) {
            android.util.Log.e("OSMOS", "OsmosSDK is not initialized. Initialize the SDK before accessing context.")
        }
        return applicationContext
    }
}
