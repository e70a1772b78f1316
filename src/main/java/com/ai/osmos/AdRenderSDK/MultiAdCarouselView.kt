/*
 * Shows a carousel of MultiAd items, or an empty view when the data is empty, missing or unusable,
 * or when rendering throws. The constructor builds an AdTracker and a CarouselLoader that share
 * coroutineScope, then calls loadAd. loadAd checks the input on the IO dispatcher and builds and
 * attaches the carousel on Main. The loader's players are released when the view detaches.
 */
package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class MultiAdCarouselView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    private val width: Int? = null,
    private val height: Int? = null
) : BaseAdView(context) {

    private val adTracker: AdTracker
    private val carouselLoader: CarouselLoader

    /**
     * The tracker and loader are assigned before loadAd is called, because the launched coroutine
     * uses carouselLoader.
     */
    init {
        adTracker = AdTracker(coroutineScope)
        carouselLoader = CarouselLoader(coroutineScope, adTracker)
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            try {
                if (!isRecyclerViewAvailable()) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                    return@launch
                }
                // A missing "ad" key or a value that is not a List gives null here, which leads to
                // the empty view.
                val multiAds = adData["ad"] as? List<MultiAd>
                if (multiAds == null) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                    return@launch
                }

                // The carousel is built and attached on Main because Android views may only be
                // touched from the UI thread.
                withContext(Dispatchers.Main) {
                    val carouselView = carouselLoader.renderMultiAdCarouselView(
                        context, width, height, multiAds, adClickedListener
                    )
                    addView(carouselView)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        }
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity?) {}

    override fun onDetachedFromWindow() {
        carouselLoader.releaseAllPlayers()
        super.onDetachedFromWindow()
    }
}
