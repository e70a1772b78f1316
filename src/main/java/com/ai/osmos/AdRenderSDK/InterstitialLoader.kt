/*
 * Shows one image or video ad in a non-cancelable dialog whose close button appears after a delay.
 * showPopup sizes and places the window, builds a vertical layout with the close button above the
 * ad view, and hands the ad view to ImageLoader or VideoLoader. The dialog becomes currentDialog,
 * and its reveal job is kept in jobs. Dismissing the current dialog, or calling cleanup, cancels
 * the tracked jobs, releases the video players and gives imageLoader an empty load listener.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.ViewUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterstitialLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    private val videoLoader = VideoLoader(coroutineScope, adTracker)
    /**
     * Holds pending close-button reveal jobs. An entry is removed when its dialog is dismissed,
     * when the ad type is unsupported, or when the dialog cannot be shown.
     */
    private val jobs = mutableListOf<Job>()
    private var currentDialog: Dialog? = null

    fun showPopup(
        context: Context,
        ad: BaseAd,
        cliUbid: String,
        height: Int,
        width: Int,
        alignment: Int? = Gravity.CENTER,
        coordinates: Coordinates? = Coordinates(0, 0),
        isClamped: Boolean,
        adClickListener: ((Map<String, Any?>) -> Unit)? = null,
        closeButtonSec: Int? = null
    ) {
        // When isClamped is true, width and height are used as pixels. Otherwise they are treated
        // as dp and converted, for both the window and the root layout.
        val adjustedWidth = if (isClamped) width else ViewUtils.dpToPx(context, width)
        val adjustedHeight = if (isClamped) height else ViewUtils.dpToPx(context, height)

        val dialog = Dialog(context).apply {
            window?.apply {
                setLayout(adjustedWidth, adjustedHeight)
                setBackgroundDrawableResource(android.R.color.transparent)

                val params = attributes
                // Explicit placement needs both x and y to be nonzero. For example, (0, 120) falls
                // back to alignment gravity. A null coordinates leaves the window gravity
                // unchanged.
                if (coordinates != null) {
                    if (coordinates.x != 0 && coordinates.y != 0) {
                        params.gravity = Gravity.START or Gravity.TOP
                        params.x = coordinates.x
                        params.y = coordinates.y
                    } else {
                        setGravity(
                            when {
                                // Only an exact BOTTOM or CENTER is kept. Any other alignment,
                                // including null or BOTTOM combined with another flag, becomes
                                // CENTER.
                                alignment == Gravity.BOTTOM -> alignment
                                alignment == Gravity.CENTER -> alignment
                                else -> Gravity.CENTER
                            }
                        )
                    }
                }
                // Writes the edited params back so the window applies the new gravity and offsets.
                attributes = params
            }
            // Back presses and outside touches do not close the dialog. It closes only through the
            // close button or cleanup.
            setCancelable(false)
        }

        val rootLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(adjustedWidth, adjustedHeight)
        }

        val closeButton = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            background = null
            // INVISIBLE rather than GONE keeps the button's space reserved, so revealing it does
            // not shift the ad view.
            visibility = View.INVISIBLE
            val closeButtonParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.END }
            layoutParams = closeButtonParams
            setOnClickListener { dialog.dismiss() }
        }
        rootLayout.addView(closeButton)

        // Reveal the close button after the configured delay (3 seconds by default)
        val closeButtonJob: Job = coroutineScope.launch {
            // The delay is in seconds converted to milliseconds. For example, closeButtonSec = 5
            // waits 5000 ms.
            delay((closeButtonSec ?: Constants.CLOSE_BUTTON_SEC_DEFAULT) * 1000L)
            closeButton.visibility = View.VISIBLE
        }
        jobs.add(closeButtonJob)

        when (ad.elementsType) {
            AdType.IMAGE -> {
                // The cast depends on elementsType matching the concrete ad class.
                val imageAd = ad as ImageAd
                val imageView = imageLoader.createImageView(context, width, height, isClamped).apply {
                    rootLayout.addView(this)
                }
                dialog.setContentView(rootLayout)

                // A click on the image passes imageAd.toMap() to adClickListener, if one was
                // given.
                imageLoader.loadImage(imageAd, imageView, cliUbid, false) {
                    adClickListener?.invoke(imageAd.toMap())
                }
            }
            AdType.VIDEO -> {
                val videoAd = ad as VideoAd
                val videoView = videoLoader.createVideoView(context, videoAd, isClamped, width, height, cliUbid) {
                    adClickListener?.invoke(videoAd.toMap())
                }
                rootLayout.addView(videoView)
                dialog.setContentView(rootLayout)
            }
            else -> {
                // Returns before currentDialog is set or show is called, so no dialog appears for
                // this ad.
                Log.e("InterstitialLoader", "Unsupported AdType: ${ad.elementsType}")
                closeButtonJob.cancel()
                jobs.remove(closeButtonJob)
                return
            }
        }

        // A later showPopup call overwrites this reference. Dismissing an earlier dialog then
        // skips the shared cleanup.
        currentDialog = dialog

        // Dismissal cancels this popup's close-button job. Only when this is still the current
        // popup does it clear the reference and cancel every tracked job and release all video
        // players, so a popup shown after it keeps its own.
        dialog.setOnDismissListener {
            closeButtonJob.cancel()
            jobs.remove(closeButtonJob)
            if (currentDialog === dialog) {
                currentDialog = null
                cleanupResources()
            }
        }

        val activity = context as? Activity
        // Showing needs a live Activity. With any other context, or a finishing or destroyed
        // Activity, only the reveal job is dropped.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            dialog.show()
        } else {
            closeButtonJob.cancel()
            jobs.remove(closeButtonJob)
        }
    }

    /**
     * Exceptions from any step are logged, not rethrown. A failure stops the remaining steps.
     */
    private fun cleanupResources() {
        try {
            jobs.forEach { it.cancel() }
            jobs.clear()
            videoLoader.safeReleaseAllPlayers()
            imageLoader.setViewLoadListener { _, _ ->

            }
        } catch (e: Exception) {
            Log.e("InterstitialLoader", "Error during resource cleanup: ${e.message}")
        }
    }

    fun cleanup() {
        try {
            // Resources are released here directly as well, whether or not a dialog was open.
            currentDialog?.dismiss()
            currentDialog = null
            cleanupResources()
        } catch (e: Exception) {
            Log.e("InterstitialLoader", "Error during cleanup: ${e.message}")
        }
    }
}
