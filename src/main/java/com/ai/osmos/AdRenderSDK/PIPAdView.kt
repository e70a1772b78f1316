/*
 * Builds a picture-in-picture video ad view that starts loading as soon as it is constructed, or
 * shows an empty view when the ad data map is empty. Loading runs on the IO dispatcher, where it
 * checks the ad, picks a size and a position, and then passes the result to the PIP loader on the
 * main thread. An unsupported ad or any exception falls back to the empty view. Detaching from the
 * window cleans up the loader.
 */
package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import com.ai.osmos.utils.ConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class PIPAdView @JvmOverloads constructor(
    activity: Activity,
    adData: Map<String, Any?>,
    private var width: Int? = null,
    private var height: Int? = null,
    private var coordinates: Coordinates? = Coordinates(0, 0),
    attrs: AttributeSet? = null
) : BaseAdView(activity, attrs) {

    /**
     * The tracker shares the view's coroutine scope and is handed to the loader, so both work
     * within that same scope.
     */
    private val adTracker = AdTracker(coroutineScope)
    internal val pipLoader = PIPLoader(coroutineScope, adTracker)

    init {
        if (adData.isNotEmpty())
            loadAd(adData, activity as Activity?)
        else
            showEmptyView(activity)
    }

    override fun onDetachedFromWindow() {
        Log.e("TAG", "onDetachedFromWindow: ")
        pipLoader.cleanUp()
        super.onDetachedFromWindow()
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity?) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val ad = adData["ad"] as? VideoAd
                // The safe cast gives null when the "ad" entry is missing or is not a VideoAd, so
                // both cases show the empty view.
                if (ad == null || !isSupportedVideoFormat(ad)) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(activity as Context)
                    }
                    return@launch
                }

                val cliUbid = getCliUbid(ad)

                if (!isSupportedCrtVideo(ad.crt)) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                    return@launch
                }

                val (screenWidth, screenHeight) = getScreenHeightWidth()


                // Order of choice is the constructor argument, then the configured PIP height,
                // then the screen height; for example, a null height with a configured height of
                // 300 gives 300.
                val currentScreenHeight: Int = height
                    ?: (ConfigManager.getConfig().displayAds?.pipAdHeight)
                    ?: screenHeight

                val currentScreenWidth: Int = width
                    ?: (ConfigManager.getConfig().displayAds?.pipAdWidth)
                    ?: screenWidth

                val constrainedDimensions = setMaxHeightWidth(
                    currentScreenHeight, currentScreenWidth, coordinates
                )
                // The field is replaced with the constrained coordinates, so showPIP below
                // receives the adjusted position.
                coordinates=constrainedDimensions.coordinates

                    val (adWidth, adHeight) =
                    getAdDimensions(
                        constrainedDimensions.finalWidth,
                        constrainedDimensions.finalHeight,
                        ConfigManager.getConfig().displayAds?.pipAdWidth ?: screenWidth,
                        ConfigManager.getConfig().displayAds?.pipAdHeight ?: screenHeight
                    )



                withContext(Dispatchers.Main) {
                    // With a null activity nothing is shown, and the empty view is not shown
                    // either.
                    if (activity != null) {
                        pipLoader.showPIP(
                            activity,
                            ad,
                            cliUbid,
                            adWidth,
                            adHeight,
                            coordinates,
                            constrainedDimensions.isClamped,
                            adClickedListener
                        )
                    }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    showEmptyView(activity as Context)
                }
            }
        }
    }

    /**
     * The Context overload has an empty body, so only the Activity overload loads an ad.
     */
    override fun loadAd(adData: Map<String, Any?>, context: Context) {
    }
}
