/*
 * Downloads an ad image from its URL on an IO coroutine, decodes it as a GIF drawable on API 28
 * and above or as a static bitmap, and sets it on an ImageView on the main thread. After the image
 * is set, it calls the optional load listener and arms a one-shot impression tracker that reports
 * through the AdTracker on the first pre-draw that finds the view on screen. Outside carousels it
 * also attaches a click handler that reports the click. Any exception is logged and ends the load.
 */
package com.ai.osmos.AdRenderSDK

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.ai.osmos.utils.ViewUtils
import com.ai.osmos.utils.isVisibleInScreen
import java.net.URL
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    /**
     * Called with the ad and cliUbid after each image is set; null means no callback.
     */
    private var viewLoadListener: ((ImageAd, String) -> Unit)? = null

    internal fun createImageView(context: Context, widthDp: Int, heightDp: Int, isClamped: Boolean): ImageView {
        val imageView = ImageView(context)
        // When isClamped, the sizes are used as pixels as given, so widthDp 100 gives 100 px;
        // otherwise they go through ViewUtils.dpToPx.
        val widthPx = if(isClamped) widthDp else ViewUtils.dpToPx(context, widthDp)
        val heightPx = if(isClamped) heightDp else ViewUtils.dpToPx(context, heightDp)
        val imageViewParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            widthPx,
            heightPx
        ).apply {
            gravity = Gravity.CENTER
        }
        imageView.layoutParams = imageViewParams
        // FIT_CENTER keeps the image's aspect ratio inside the fixed box.
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        return imageView
    }

    internal fun loadImage(imageAd: ImageAd?, imageView: ImageView, cliUbid: String, isCarouselAd: Boolean? = false, adClickListener:((Map<String, Any?>) -> Unit)? = null) {
        // The extension checks ignore case; the request uses the address as given.
        val imageUrl = imageAd?.elements?.value
        // Network reads and decoding run on IO; the view is only changed inside the
        // withContext(Dispatchers.Main) blocks.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // A null ad, elements or value ends the load with no log and no callback.
                if (imageUrl == null) {
                    return@launch
                }
                // The format is picked from the URL suffix alone, so "banner.GIF" takes the GIF
                // path and anything else is decoded as a bitmap.
                if (imageUrl.endsWith(".svg", ignoreCase = true)) {
                    Log.e("OsmosAdView", "Image format not supported")
                    return@launch // <-- abort image load
                }
                if (imageUrl.endsWith(".gif", ignoreCase = true)) {
                    // GIF loading for API 28+
                    URL(imageUrl).openStream().use { inputStream ->
                        val bytes = inputStream.readBytes()
                        // Below API 28 the GIF bytes are read and then dropped: nothing is shown,
                        // nothing is logged and no listener runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                            val drawable = ImageDecoder.decodeDrawable(source)
                            // Only an AnimatedImageDrawable needs start(); other drawables are
                            // shown as they are.
                            if (drawable is AnimatedImageDrawable) {
                                drawable.start()
                            }

                            withContext(Dispatchers.Main) {
                                imageView.setImageDrawable(drawable)
                                handleAdLoaded(imageAd, imageView, cliUbid, isCarouselAd ?: false, adClickListener)
                            }
                        }
                    }
                } else {
                    // Load normal static image
                    URL(imageUrl).openStream().use { inputStream ->
                        // Data that does not decode is a failed load, not a blank loaded view.
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                            ?: throw IllegalStateException("Image could not be decoded")

                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(bitmap)
                            handleAdLoaded(imageAd, imageView, cliUbid, isCarouselAd ?: false, adClickListener)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("OsmosAdView", "Image load failed: ${e.message}")
            }
        }
    }

    private fun handleAdLoaded(imageAd: ImageAd?, imageView: ImageView, cliUbid: String, isForCarousel: Boolean, event:((Map<String, Any?>) -> Unit)? = null){
        // imageAd is non-null here because loadImage returns early unless imageAd.elements.value
        // exists.
        viewLoadListener?.invoke(imageAd!!, cliUbid)
        trackAdVisibility(imageView, imageAd, cliUbid)
        // Carousel items get no click handler from this class.
        if(!isForCarousel) {
            setupClickListener(imageView, imageAd, cliUbid, event)
        }
    }

    private fun setupClickListener(imageView: ImageView, imageAd: ImageAd?, cliUbid: String, event:((Map<String, Any?>) -> Unit)? = null) {
        imageView.setOnClickListener {
            // The caller's callback gets the ad as a map first, then the click is tracked by
            // uclid.
            event?.invoke(imageAd!!.toMap())
            adTracker.trackAdClick(imageAd!!.uclid, cliUbid)
        }
    }

    fun setViewLoadListener(listener: (ImageAd, String) -> Unit) {
        viewLoadListener = listener
    }

    private fun trackAdVisibility(imageView: ImageView, imageAd: ImageAd?, cliUbid: String) {
        // Both are declared before either is built so that each listener can remove the other.
        var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
        var attachStateListener: View.OnAttachStateChangeListener? = null

        // Tracks the impression once the view is actually visible on screen
        preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The impression is sent once: after it fires, both listeners are removed.
                // Returning true always lets the frame draw.
                if (imageView.isVisibleInScreen()) {
                    adTracker.trackImpression(imageAd!!.uclid, cliUbid)
                    imageView.viewTreeObserver.removeOnPreDrawListener(this)
                    attachStateListener?.let { imageView.removeOnAttachStateChangeListener(it) }
                }
                return true
            }
        }

        // Cleans up the pre-draw listener when the view is detached
        attachStateListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
            }

            // If the view is detached before it is ever seen on screen, both listeners go and no
            // impression is sent, even if the view is attached again later.
            override fun onViewDetachedFromWindow(view: View) {
                preDrawListener?.let { imageView.viewTreeObserver.removeOnPreDrawListener(it) }
                imageView.removeOnAttachStateChangeListener(this)
            }
        }

        imageView.addOnAttachStateChangeListener(attachStateListener)
        imageView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    /**
     * Loads that finish after this call invoke no listener.
     */
    fun clearViewLoadListener() {
        viewLoadListener = null
        Log.d("ImageLoader", "View load listener cleared")
    }
}
