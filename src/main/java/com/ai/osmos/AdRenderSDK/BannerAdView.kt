/*
 * Renders one banner ad, either an image or a video, inside a view built on BaseAdView.
 * Construction either starts loading the supplied ad map or shows the empty state. Loading starts
 * on the IO dispatcher, then switches to Main to clear the children and build a view through
 * ImageLoader or VideoLoader. That view is sized from the caller's width and height or from the
 * creative's own dimensions. An unsupported creative, a missing URL, an unsupported format or an
 * exception inside the load ends in showEmptyView, while clicks reach adClickedListener as the
 * ad's map and detaching releases the players.
 */
package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class BannerAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    private var width: Int? = null,
    private var height: Int? = null,
    attrs: AttributeSet? = null
) : BaseAdView(context, attrs) {

    /**
     * One tracker is shared by both loaders, and all three run on the base view's coroutineScope.
     */
    private val adTracker = AdTracker(coroutineScope)
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    private val videoLoader = VideoLoader(coroutineScope, adTracker)

    /**
     * Properties initialise in declaration order, so the loaders above already exist when loadAd
     * runs here.
     */
    init {
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }

    /**
     * The ad must sit under the key "ad" as a BaseAd; a missing key or a value of any other type
     * falls through to the empty view.
     */
    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val ad = adData["ad"] as? BaseAd

                if (ad != null) {
                    val cliUbid = getCliUbid(ad)
                    // The creative type must pass the image check or the video check; if it fails
                    // both, nothing is drawn beyond the empty view.
                    if (!isSupportedCrtImage(ad.crt) && !isSupportedCrtVideo(ad.crt)) {
                        withContext(Dispatchers.Main) {
                            showEmptyView(context)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            // Existing children are cleared first, so the new creative replaces
                            // the empty view or an earlier ad instead of stacking on it.
                            removeAllViews()

                            when {
                                ad.elementsType === AdType.IMAGE -> {
                                    val imageAd = ad as? ImageAd
                                    val imageUrl = imageAd?.elements?.value

                                    // An IMAGE element type whose object is not an ImageAd is
                                    // treated like a missing URL.
                                    if (imageAd == null || imageUrl.isNullOrEmpty()) {
                                        showEmptyView(context)
                                    }
                                    else {
                                        if (!isSupportedImageFormat(ad)) {
                                            showEmptyView(context)
                                            // This return leaves only the Main block, so the empty
                                            // view stays and no image is built.
                                            return@withContext
                                        }

                                        // A caller-supplied size overrides the creative's; for
                                        // example, width 300 with no height requests the element's
                                        // own height and width 300.
                                        val requestedHeight = height ?: imageAd.elements.height
                                        val requestedWidth = width ?: imageAd.elements.width

                                        // The isClamped flag from this result is passed on to the
                                        // loader.
                                        val resized = setMaxHeightWidth(requestedHeight, requestedWidth, null)
                                        val (adWidth, adHeight) = getAdDimensions(
                                            resized.finalWidth,
                                            resized.finalHeight,
                                            imageAd.elements.width,
                                            imageAd.elements.height
                                        )

                                        val imageView = imageLoader.createImageView(context, adWidth, adHeight, resized.isClamped)
                                        // The relay reads onViewLoadListener each time it fires,
                                        // so a listener set after loading still receives view
                                        // events.
                                        imageLoader.setViewLoadListener { viewed, viewedCliUbid -> onViewLoadListener?.invoke(viewed, viewedCliUbid) }
                                        // On click, the ad is converted to a map and handed to
                                        // adClickedListener.
                                        imageLoader.loadImage(imageAd, imageView, cliUbid, false) {

                                            val adMap = imageAd.toMap()
                                            adClickedListener?.invoke(adMap)
                                        }
                                        addView(imageView)
                                    }
                                }
                                ad.elementsType === AdType.VIDEO -> {
                                    val videoAd = ad as? VideoAd

                                    // A VIDEO element type whose object is not a VideoAd, or whose
                                    // URL is empty, shows the empty view.
                                    if (videoAd == null || videoAd.elements.value.isNullOrEmpty()) {
                                        showEmptyView(context)
                                    } else {
                                        if (!isSupportedVideoFormat(ad)) {
                                            showEmptyView(context)
                                            return@withContext
                                        }

                                        val requestedHeight = height ?: videoAd.elements.height
                                        val requestedWidth = width ?: videoAd.elements.width

                                        val resized = setMaxHeightWidth(requestedHeight, requestedWidth, null)
                                        val (adWidth, adHeight) = getAdDimensions(
                                            resized.finalWidth,
                                            resized.finalHeight,
                                            videoAd.elements.width,
                                            videoAd.elements.height
                                        )

                                        val videoView = videoLoader.createVideoView(context, videoAd, resized.isClamped, adWidth, adHeight, cliUbid) {
                                            val adMap = videoAd.toMap()
                                            adClickedListener?.invoke(adMap)
                                        }

                                        // Clamped sizes are used as pixels as they stand, while
                                        // unclamped sizes go through ViewUtils.dpToPx first.
                                        val finalWidth = if (resized.isClamped) adWidth else ViewUtils.dpToPx(context, adWidth)
                                        val finalHeight = if (resized.isClamped) adHeight else ViewUtils.dpToPx(context, adHeight)

                                        // The video is centred within this frame at the computed
                                        // size.
                                        val params = FrameLayout.LayoutParams(finalWidth, finalHeight)
                                        params.gravity = Gravity.CENTER
                                        videoView.layoutParams = params

                                        addView(videoView)

                                    }
                                }
                            }
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                }
            } catch (e: Exception) {
                // Any exception raised while loading is turned into the empty view on the main
                // thread rather than propagating.
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Players are released before the base class detaches, so video resources do not outlive
        // the view.
        videoLoader.safeReleaseAllPlayers()

        // The image listener is first replaced with a no-op and then cleared, so a late view event
        // cannot reach the old callback.
        imageLoader.setViewLoadListener { _, _ -> }
        imageLoader.clearViewLoadListener()

        super.onDetachedFromWindow()
    }

    // For BannerAdView, we have separate implementation
    override fun loadAd(adData: Map<String, Any?>, activity: Activity?) {
        // Not used for BannerAdView
    }
}
