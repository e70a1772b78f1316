package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Base class for all SDK Renderer views
 * Provides common functionality for loading ads
 */
@Suppress("DEPRECATED_IDENTITY_EQUALS")
abstract class BaseAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val supervisorJob = SupervisorJob()
    /**
     * The lifecycle scope belongs to the owner and is cancelled by it. Only the children of the
     * fallback scope built on supervisorJob are cancelled in onDetachedFromWindow.
     */
    protected val coroutineScope = if (context is LifecycleOwner) {
        context.lifecycleScope
    } else {
        CoroutineScope(Dispatchers.Main + supervisorJob)
    }

    /**
     * Listeners are volatile so that a write on one thread is seen by readers on another.
     */
    @Volatile
    protected var adClickedListener: ((Map<String, Any?>) -> Unit)? = null

    @Volatile
    protected var onViewLoadListener: ((ImageAd?, String?) -> Unit)? = null

    @Volatile
    protected var itemClickedListener: ((ad: Map<String, Any?>, item: Map<String, Any?>, subAction: String) -> Unit)? = null

    /**
     * Set a callback for ad click events
     */
    fun setAdClickListener(listener: (Map<String, Any?>) -> Unit) {
        adClickedListener = listener
    }

    /**
     * Set a callback for ad item click events
     * This callback provides both the ad and the clicked item data
     */
    fun setAdItemClickListener(listener: (ad: Map<String, Any?>, item: Map<String, Any?>, subAction: String) -> Unit) {
        itemClickedListener = listener
    }

    fun setViewLoadListener(listener: (ImageAd?, String?) -> Unit) {
        onViewLoadListener = listener
    }

    /**
     * Load an advertisement from the provided ad data
     * @param adData The advertisement data object
     * @param context Android context
     */
    abstract fun loadAd(adData: Map<String, Any?>, context: Context)

    /**
     * Load an advertisement from the provided ad data
     * @param adData The advertisement data object
     * @param activity Android activity
     */
    abstract fun loadAd(adData: Map<String, Any?>, activity: Activity?)


    /**
     * Get ad dimensions with fallback
     */
    protected fun getAdDimensions(
        requestedWidth: Int?,
        requestedHeight: Int?,
        fallbackWidth: Int,
        fallbackHeight: Int
    ): Pair<Int, Int> {
        // Only null falls back. A requested 0 is kept as 0.
        val finalWidth = requestedWidth ?: fallbackWidth
        val finalHeight = requestedHeight ?: fallbackHeight
        return Pair(finalWidth, finalHeight)
    }

    protected fun getScreenHeightWidth(): Pair<Int,Int>{
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        // This uses the same 80% limit as setMaxHeightWidth. A 1080-pixel-wide display gives 864.
        val maxAdWidth = (screenWidth * 0.8f).toInt()
        val maxAdHeight = (screenHeight * 0.8f).toInt()
        return Pair(maxAdWidth, maxAdHeight)
    }
    /**
     * Set maximum height and width for the top-level view and return final dimensions and coordinates.
     * Ensures dimensions don't exceed screen bounds (80% of screen width/height).
     * Constrains coordinates so view doesn't go outside screen bounds.
     *
     * @param height The desired height in dp
     * @param width The desired width in dp
     * @param inputCoordinates The desired coordinates
     * @return LayoutResult with final width, height, coordinates, and whether it was clamped
     */
    protected fun setMaxHeightWidth(
        height: Int,
        width: Int,
        inputCoordinates: Coordinates?
    ): LayoutResult {
        // Resources.getSystem() gives the whole display's metrics, not the size of this view's
        // window or parent.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels

        // Calculate maximum allowed dimensions (80% of screen)
        val maxAdWidth = (screenWidth * 0.8f).toInt()
        val maxAdHeight = (screenHeight * 0.8f).toInt()

        // Calculate final dimensions (clamped to screen bounds). The sizes are dp and are compared
        // with the maximums in px; once either is over, both are returned in px, else both in dp.
        val widthPx = ViewUtils.dpToPx(context, width)
        val heightPx = ViewUtils.dpToPx(context, height)
        val isClamped = widthPx > maxAdWidth || heightPx > maxAdHeight
        val finalWidth = if (isClamped) widthPx.coerceAtMost(maxAdWidth) else width
        // Sizes are only capped, never raised. Zero or negative values are returned as given, and
        // isClamped stays false for them.
        val finalHeight = if (isClamped) heightPx.coerceAtMost(maxAdHeight) else height

        // Calculate maximum allowed coordinates
        val maxX = screenWidth - widthPx.coerceAtMost(maxAdWidth) - 16
        // The 16 and 34 are fixed pixel margins. With a 1080x2340 display at density 3 and a
        // 400x700 dp request, the size becomes 864x1872 px, maxX = 1080-864-16 = 200 and
        // maxY = 2340-1872-34 = 434.
        val maxY = screenHeight - heightPx.coerceAtMost(maxAdHeight) - 34

        // Calculate final coordinates (constrained to screen bounds)
        val finalCoords = inputCoordinates?.let {
            // Only an upper bound is applied, so negative x or y values pass through unchanged. A
            // null inputCoordinates yields null coordinates.
            val constrainedX = it.x.coerceAtMost(maxX)
            val constrainedY = it.y.coerceAtMost(maxY)
            Coordinates(x = constrainedX, y = constrainedY)
        }

        return LayoutResult(
            finalWidth = finalWidth,
            finalHeight = finalHeight,
            coordinates = finalCoords,
            isClamped = isClamped
        )
    }

    /**
     * Result data class for layout calculations
     */
    data class LayoutResult(
        val finalWidth: Int,
        val finalHeight: Int,
        val coordinates: Coordinates?,
        val isClamped: Boolean
    )

    /**
     * Supported media formats
     */
    private enum class MediaType { IMAGE, VIDEO }

    /**
     * Validates image URL and checks if format is supported
     * @return true if image is valid and format is supported, false otherwise
     */
    internal fun isSupportedImageFormat(ad: BaseAd?): Boolean {
        if (ad is ImageAd) {
            val imageUrl = ad.elements.value.trim().lowercase()
            // For "a.JPG?v=2" this gives "jpg". A URL with no '.' gives "" and is rejected. The
            // query is cut off first, so "a.jpg?v=1.2" still gives "jpg".
            val extension = imageUrl.substringBefore('?').substringAfterLast('.', "").lowercase()
            return isValidMediaUrl(imageUrl, extension, MediaType.IMAGE)
        }
        return true // Non-image ads don't need this validation here
    }
    
    /**
     * Validates video URL and checks if format is supported
     * Also checks if required ExoPlayer modules are available
     * @return true if video is valid and format is supported, false otherwise
     */
    internal fun isSupportedVideoFormat(ad: BaseAd?): Boolean {
        if (ad is VideoAd) {
            // The core check comes first, so when both modules are missing only the core error is
            // logged.
            if (!isExoPlayerAvailable()) {
                errorLog("ExoPlayer core is missing. Please include 'media3-exoplayer' dependency in your app.")
                return false
            } else if (!isExoPlayerUiAvailable()) {
                errorLog("ExoPlayer UI module is missing. Please include 'media3-ui' dependency in your app.")
                return false
            }
            
            val videoUrl = ad.elements.value.trim().lowercase()
            val extension = videoUrl.substringBefore('?').substringAfterLast('.', "")
            
            // First validate URL and format
            if (!isValidMediaUrl(videoUrl, extension, MediaType.VIDEO)) {
                errorLog("Unsupported video format")
                return false
            }
            
            // Format and module validation
            return when (extension) {
                // Progressive formats - no additional dependencies needed
                "mp4", "webm", "mov", "m4v", "mkv", "wmv" -> true
                // HLS - requires hls module
                "m3u8" -> if (isHlsAvailable()) {
                    true
                } else {
                    errorLog("HLS support is missing. Please include 'media3-exoplayer-hls' dependency in your app.")
                    false
                }
                // DASH - requires dash module
                "mpd" -> if (isDashAvailable()) {
                    true
                } else {
                    errorLog("DASH support is missing. Please include 'media3-exoplayer-dash' dependency in your app.")
                    false
                }
                else -> {
                    errorLog("Unsupported video format")
                    false
                }
            }
        }
        return true // Non-video ads don't need this validation here
    }

    /**
     * Validates media URL and checks if format is supported for the given media type
     * @param mediaUrl The URL to validate
     * @param extension The file extension extracted from the URL
     * @param mediaType The type of media (IMAGE or VIDEO)
     * @return true if URL is valid and format is supported, false otherwise
     */
    private fun isValidMediaUrl(mediaUrl: String, extension: String, mediaType: MediaType): Boolean {
        // Define supported formats for each media type
        val supportedImageExtensions = listOf("png", "jpg", "jpeg", "gif")
        // These lists are built on every call. Matching is case-sensitive, so callers pass
        // lowercased extensions.
        val supportedVideoExtensions = listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv", "mpd", "m3u8")
        
        val supportedExtensions = when (mediaType) {
            MediaType.IMAGE -> supportedImageExtensions
            MediaType.VIDEO -> supportedVideoExtensions
        }

        if (extension !in supportedExtensions) {
            errorLog("Unsupported ${mediaType.name.lowercase()} format")
            return false
        }

        return true
    }


    private fun errorLog(message: String) {
        val errorMessage = """
            {
                "status": false,
                "response": null,
                "error": {
                    "code": "ERROR_CONFIGURATION",
                    "description": $message
                    }
            }
        """

        Log.e("TAG", errorMessage)
    }

    /**
     * Checks if ExoPlayer core library is available at runtime
     */
    private fun isExoPlayerAvailable(): Boolean {
        return try {
            // The class is looked up by name, so this check needs no compile-time reference to the
            // optional library. It returns false when the class is absent.
            Class.forName("androidx.media3.exoplayer.ExoPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
    
    /**
     * Checks if ExoPlayer UI module (PlayerView) is available at runtime
     */
    private fun isExoPlayerUiAvailable(): Boolean {
        return try {
            Class.forName("androidx.media3.ui.PlayerView")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
    
    /**
     * Checks if HLS support is available at runtime
     */
    private fun isHlsAvailable(): Boolean {
        return try {
            Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
    
    /**
     * Checks if DASH support is available at runtime
     */
    private fun isDashAvailable(): Boolean {
        return try {
            Class.forName("androidx.media3.exoplayer.dash.DashMediaSource")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Checks if RecyclerView is available at runtime
     */
    internal fun isRecyclerViewAvailable(): Boolean {
        return try {
            Class.forName("androidx.recyclerview.widget.RecyclerView")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }


    internal fun getCliUbid(ad: BaseAd?): String {
        // Returns an empty string when the ad or its cli_ubid is null.
        return ad?.cli_ubid ?: ""
    }

    internal fun showEmptyView(context: Context) {
        // Clear any existing views
        removeAllViews()
        // Add the empty view using the ViewUtils
        addView(ViewUtils.getEmptyView(context))
    }


    protected fun isSupportedCrtImage(crt : String) : Boolean{
        // This is a prefix match, so any path after "v1/" is accepted and other versions are
        // rejected.
        return crt.startsWith(Constants.CRT_BANNER_IMAGE)
    }

    protected fun isSupportedCrtVideo(crt : String) : Boolean{
        return crt.startsWith(Constants.CRT_BANNER_VIDEO)
    }

    protected fun isSupportedCrtCarousel(crt : String) : Boolean{
        return crt.startsWith(Constants.CRT_CAROUSEL)
    }

    /**
     * Clean up resources when view is detached
     */
    override fun onDetachedFromWindow() {
        try {
            // Cancel all coroutines to prevent leaks
            if (context !is LifecycleOwner) {
                // This runs only for the fallback scope. Only its children are cancelled, so the
                // scope stays usable for loads after a later reattach.
                supervisorJob.apply {
                    if (isActive) {
                        cancelChildren()
                    }
                }
            }

            // Clear all listeners
            clearAllListeners()

        } catch (e: Exception) {
            Log.e("BaseAdView", "Error during cleanup: ${e.message}")
        }

        // This is called outside the try, so a failure during cleanup still lets the framework
        // detach run.
        super.onDetachedFromWindow()
    }

    /**
     * Clear all listener references to prevent memory leaks
     */
    private fun clearAllListeners() {
        // After a detach the listeners are null, so callers have to set them again before the next
        // load.
        adClickedListener = null
        onViewLoadListener = null
        itemClickedListener = null
    }
}
