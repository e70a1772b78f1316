/*
 * Hands ad impressions, clicks, video actions and video progress to one shared RegisterEvent
 * instance. Each call launches work on the IO dispatcher inside the caller's scope and returns at
 * once, so cancelling that scope also cancels any tracking still pending. Exceptions are caught
 * and logged, so callers never see tracking failures. Every method takes uclid before cliUbid but
 * passes cliUbid first to RegisterEvent.
 */
package com.ai.osmos.AdRenderSDK

import android.util.Log
import com.ai.osmos.EventSDK.RegisterEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdTracker(private val coroutineScope: CoroutineScope) {

    private val registerEvent = RegisterEvent()

    // Track when ad is displayed
    internal fun trackImpression(uclid: String,cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                registerEvent.registerAdImpressionEvent(cliUbid,uclid,1, emptyMap())
            } catch (e: Exception) {
                Log.e("OsmosAdTracker", "Impression tracking failed: ${e.message}")
            }
        }
    }

    // Track when ad is clicked
    internal fun trackAdClick(uclid: String,cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                registerEvent.registerAdClickEvent(cliUbid,uclid,emptyMap())
            } catch (e: Exception) {
                Log.e("OsmosAdTracker", "Click tracking failed: ${e.message}")
            }
        }
    }

    /**
     * Forwards the action type with the seconds watched, which RegisterEvent takes before
     * actionType.
     */
    internal fun videoActionClick(uclid: String,cliUbid: String,actionType: String,videoViewSec: Int) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                registerEvent.registerVideoActionEvent(cliUbid,uclid, videoViewSec, actionType, emptyMap())
            } catch (e: Exception) {
                Log.e("videoActionClick", "Action tracking failed: ${e.message}")
            }
        }
    }

    /**
     * Reports seconds watched alongside total duration; the caller supplies both values.
     */
    internal fun videoProgressEvent(uclid: String,cliUbid: String,videoViewSec: Int,videoDurationSec: Int) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                registerEvent.registerVideoProgressEvent(cliUbid,uclid, videoViewSec, videoDurationSec , emptyMap())
            } catch (e: Exception) {
                Log.e("videoActionClick", "Action tracking failed: ${e.message}")
            }
        }
    }
}
