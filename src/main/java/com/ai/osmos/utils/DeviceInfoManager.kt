/*
 * Builds device details as header name-value pairs from Build fields and the Android ID.
 */
package com.ai.osmos.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceInfoManager {
    fun getDeviceHeaders(context: Context): Map<String, String> {
        return mapOf(
            "Device-Manufacturer" to Build.MANUFACTURER,
            "Device-Model" to Build.MODEL,
            "OS-Version" to Build.VERSION.RELEASE,
            "SDK-Version" to Build.VERSION.SDK_INT.toString(),
            "Device-ID" to getDeviceId(context)
        )
    }

    /**
     * Falls back to "Unknown" when the lookup returns null or throws, so no header value is ever
     * null.
     */
    private fun getDeviceId(context: Context): String =
        try { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "Unknown" } 
        catch (e: Exception) { "Unknown" }
}
