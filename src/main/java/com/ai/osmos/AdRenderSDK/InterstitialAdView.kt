/*
 * Shows one image or video ad as a popup built from a map of ad data. If the map is non-empty,
 * loadAd does its work on an IO coroutine. It reads the "ad" entry, checks that its crt is
 * supported, then switches to Main and branches on elementsType. Each branch checks for a URL and
 * a supported format, works out a size and position, and hands them to
 * interstitialLoader.showPopup. Every rejected case and any exception shows the empty view
 * instead. The loader and adTracker share the base view's coroutineScope, and onDetachedFromWindow
 * cleans up the loader.
 */
package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import com.ai.osmos.utils.ConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * adData has no default, so there is no constructor in the (Context, AttributeSet) form that
 * layout inflation uses, and the view has to be created in code.
 */
@SuppressLint("ViewConstructor")
class InterstitialAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any?>,
    private val width: Int? = null,
    private val height: Int? = null,
    private val alignment: Int = Gravity.CENTER,
    private var coordinates: Coordinates? = Coordinates(0, 0),
    attributeSet: AttributeSet? = null
) : BaseAdView(context, attributeSet) {

    /**
     * Property initializers and the init block run in the order written, so both of these exist
     * before init calls loadAd.
     */
    private val adTracker = AdTracker(coroutineScope)
    /**
     * The loader gets the same tracker instance and scope, so its tracking runs in this view's
     * scope.
     */
    private val interstitialLoader = InterstitialLoader(coroutineScope, adTracker)

    init {
        // An empty map skips the coroutine entirely and shows the empty view at once.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }


    override fun loadAd(adData: Map<String, Any?>, activity: Activity?) {
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Checks and casts run off the main thread; every view change below is wrapped in
        // withContext(Dispatchers.Main).
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Extract ad object from adData
                val ad = adData["ad"] as? BaseAd
                // A missing entry, a null one or one that is not a BaseAd all end in the empty
                // view through the else branch further down.
                if (ad != null) {
                    // This is read before the type checks, so an exception here also lands in the
                    // catch and shows the empty view.
                    val cliUbid = getCliUbid(ad)

                    // Check if the creative type is supported
                    val isSupportedType = isSupportedCrtImage(ad.crt) || isSupportedCrtVideo(ad.crt)
                    
                    // The crt check is separate from the elementsType switch below, and both must
                    // pass for a popup to appear.
                    if (!isSupportedType) {
                        withContext(Dispatchers.Main) {
                            showEmptyView(context)
                        }
                        return@launch
                    }

                    // Load the ad based on type
                    withContext(Dispatchers.Main) {
                        when (ad.elementsType) {
                            AdType.IMAGE -> {
                                val imageAd = ad as? ImageAd
                                // A missing ImageAd or missing elements gives "", so the isEmpty
                                // check rejects it in the same way as a blank URL.
                                val imageUrl = imageAd?.elements?.value ?: ""
                                
                                if (imageUrl.isEmpty()) {
                                    showEmptyView(context)
                                    return@withContext
                                }

                                if (isSupportedImageFormat(ad)) {
                                    val (screenWidth, screenHeight) = getScreenHeightWidth()
                                    // The height is taken in this order: the constructor value,
                                    // then the element height, then the screen height. For
                                    // example, with height null and an element height of 600,
                                    // maxHeight is 600.
                                    val maxHeight = height ?: imageAd?.elements?.height ?: screenHeight
                                    val maxWidth = width ?: imageAd?.elements?.width ?: screenWidth
                                    val result = setMaxHeightWidth(
                                        height = maxHeight,
                                        width = maxWidth,
                                        inputCoordinates = coordinates
                                    )
                                    // The returned coordinates replace the field, so a later
                                    // loadAd call on this view starts from these values rather
                                    // than the constructor's.
                                    coordinates = result.coordinates

                                    // The fallbacks leave out the constructor width and height and
                                    // use only the element size or the screen size.
                                    val fallbackWidth = 
                                        imageAd?.elements?.width ?: screenWidth
                                    val fallbackHeight = 
                                        imageAd?.elements?.height ?: screenHeight
                                    // The sizes returned by setMaxHeightWidth are resolved against
                                    // the fallbacks to give the size passed to the popup.
                                    val (finalWidth, finalHeight) = getAdDimensions(
                                        requestedWidth = result.finalWidth,
                                        requestedHeight = result.finalHeight,
                                        fallbackWidth = fallbackWidth,
                                        fallbackHeight = fallbackHeight
                                    )

                                    if (imageAd != null) {
                                        // The close-button delay uses the element's
                                        // close_button_sec, then the configured
                                        // displayAds.closeButtonSec, then 5.
                                        interstitialLoader.showPopup(
                                            context = context,
                                            ad = imageAd,
                                            cliUbid = cliUbid,
                                            height = finalHeight,
                                            width = finalWidth,
                                            alignment = alignment,
                                            coordinates = coordinates,
                                            isClamped = result.isClamped,
                                            adClickListener = adClickedListener,
                                            closeButtonSec = imageAd.elements.close_button_sec 
                                                ?: ConfigManager.getConfig().displayAds?.closeButtonSec ?: 5
                                        )
                                    } else {
                                        showEmptyView(context)
                                    }
                                } else {
                                    showEmptyView(context)
                                }
                            }
                            // This repeats the image branch step for step with VideoAd and
                            // isSupportedVideoFormat.
                            AdType.VIDEO -> {
                                val videoAd = ad as? VideoAd
                                val videoUrl = videoAd?.elements?.value ?: ""
                                
                                if (videoUrl.isEmpty()) {
                                    showEmptyView(context)
                                    return@withContext
                                }

                                if (isSupportedVideoFormat(ad)) {
                                    val (screenWidth, screenHeight) = getScreenHeightWidth()
                                    val maxHeight = height ?: videoAd?.elements?.height ?: screenHeight
                                    val maxWidth = width ?: videoAd?.elements?.width ?: screenWidth
                                    val result = setMaxHeightWidth(
                                        height = maxHeight,
                                        width = maxWidth,
                                        inputCoordinates = coordinates
                                    )
                                    // As in the image branch, the adjusted coordinates are written
                                    // back to the field for later loads.
                                    coordinates = result.coordinates

                                    val fallbackWidth = 
                                        videoAd?.elements?.width ?: screenWidth
                                    val fallbackHeight = 
                                        videoAd?.elements?.height ?: screenHeight
                                    val (finalWidth, finalHeight) = getAdDimensions(
                                        requestedWidth = result.finalWidth,
                                        requestedHeight = result.finalHeight,
                                        fallbackWidth = fallbackWidth,
                                        fallbackHeight = fallbackHeight
                                    )

                                    if (videoAd != null) {
                                        // The tracker shared with this loader is the one created
                                        // for this view.
                                        interstitialLoader.showPopup(
                                            context = context,
                                            ad = videoAd,
                                            cliUbid = cliUbid,
                                            height = finalHeight,
                                            width = finalWidth,
                                            alignment = alignment,
                                            coordinates = coordinates,
                                            isClamped = result.isClamped,
                                            adClickListener = adClickedListener,
                                            closeButtonSec = videoAd.elements.close_button_sec 
                                                ?: ConfigManager.getConfig().displayAds?.closeButtonSec ?: 5
                                        )
                                    } else {
                                        showEmptyView(context)
                                    }
                                } else {
                                    showEmptyView(context)
                                }
                            }
                            else -> {
                                // Any elementsType other than IMAGE or VIDEO shows the empty view,
                                // even when its crt passed the support check.
                                showEmptyView(context)
                            }
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown inside the Main-thread block reach here too, and the empty
                // view is always shown on Main.
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The loader is cleaned up before the superclass handles the detach.
        interstitialLoader.cleanup()
        super.onDetachedFromWindow()
    }
}
