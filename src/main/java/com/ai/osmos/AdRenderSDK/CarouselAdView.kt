/*
 * Renders a carousel ad inside a BaseAdView. The constructor hands non-empty ad data to loadAd,
 * which checks it on an IO coroutine and builds the card view on Main through CarouselLoader.
 * Every failed check or caught exception shows the empty view instead. CarouselLoader and
 * AdTracker share the view's coroutineScope, and the loader's players are released when the view
 * leaves the window.
 */
package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class CarouselAdView @JvmOverloads  constructor(
    context: Context,
    adData:Map<String,Any>,
    internal val width:Int?=null,
    internal val height: Int?=null) : BaseAdView(context)
{
    /**
     * Passed to carouselLoader below, so both run on the view's coroutineScope.
     */
    private val adTracker: AdTracker = AdTracker(coroutineScope)
    internal val carouselLoader = CarouselLoader(coroutineScope, adTracker)

    init {
        // Only proceed if adData is not empty
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }
    override fun loadAd(adData: Map<String, Any?>, context: Context) {

        // Clears earlier content synchronously before the async load, so a reload doesn't stack a
        // second carousel on the first.
        removeAllViews()

        // Checks and casts run on IO; every view change switches to Main.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                if(!isRecyclerViewAvailable())
                {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                    return@launch
                }
                // A missing entry or one that isn't a BaseAd gives null through the safe cast
                // instead of throwing.
                val ad = adData["ad"] as? BaseAd
                if (ad == null) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                    return@launch
                }
                val cliUbid=getCliUbid(ad)
                // Only creative types accepted by isSupportedCrtCarousel go on; any other ends in
                // the empty view.
                val isCrtAd=isSupportedCrtCarousel(ad.crt)
                if(!isCrtAd)
                {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    (ad as? CarouselAd)?.let {
                            val carouselView = carouselLoader.renderCarouselView(
                                context = context, width = width, height = height, cliUbid=cliUbid, adList = it.elements.carousel_cards,
                                carouselAd = it, adClickedListener = itemClickedListener
                            )
                             // Plain this inside withContext is the CoroutineScope, so the outer
                             // view is named explicitly.
                             this@CarouselAdView.addView(carouselView)
                        } ?: showEmptyView(context)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        }
    }

    /**
     * The Activity overload does nothing; this view loads only through the Context overload.
     */
    override fun loadAd(adData: Map<String, Any?>, activity: Activity?) {}

    override fun onDetachedFromWindow() {
        // Releases the loader's players before the superclass detach logic runs.
        carouselLoader.releaseAllPlayers()
        super.onDetachedFromWindow()
    }


}
