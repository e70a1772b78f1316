/*
 * Builds a movable picture-in-picture frame for a video ad. The frame is a rounded black container
 * with close, fullscreen and mute buttons drawn over a video view that is supplied later. A touch
 * listener drags the frame inside its parent. When the finger is released within 10 pixels of
 * where it pressed, the touch counts as a click, which passes the ad to the click listener and
 * records it with the tracker. Tapping mute sets the ExoPlayer volume and reports the action with
 * the playback second. The host provides the video view and callbacks through setters, and release
 * (also run on detach) clears them.
 */
package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.media3.exoplayer.ExoPlayer

import com.ai.osmos.R
import com.ai.osmos.utils.ViewUtils

import kotlin.math.abs

/**
 * ClickableViewAccessibility is suppressed because the touch listener calls performClick itself on
 * a short tap.
 */
@SuppressLint("ClickableViewAccessibility", "ViewConstructor")
class InAppPIPView @JvmOverloads constructor(
    context: Context,
    videoAd: VideoAd,
    cliUbid: String,
    private var exoPlayer: ExoPlayer,
    adTracker: AdTracker,
    height: Int,
    width: Int,
    coordinates: Coordinates?,
    adClickListener: ((Map<String, Any?>) -> Unit)? = null,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Set only by setVideoView, so release checks isInitialized before removing it.
     */
    private lateinit var videoView: View
    private val closeButton: ImageView
    /**
     * Declared lateinit so the click handler passed while creating the button can refer back to
     * it.
     */
    private lateinit var muteButton: ImageButton
    private val fullscreenButton: ImageView
    private val buttonSize = ViewUtils.dpToPx(context, 36)

    // Drag-related properties
    private var dX = 0f
    /**
     * dX and dY hold the offset between the finger and the view's position, taken on ACTION_DOWN
     * so the frame does not jump under the finger.
     */
    private var dY = 0f
    /**
     * These hold the raw press position, compared on ACTION_UP to tell a tap from a drag.
     */
    private var lastTouchDownX = 0f
    private var lastTouchDownY = 0f

    /**
     * Starts true, so the button is first drawn with the mute icon.
     */
    private var isMuted = true

    // Callback properties
    private var onCloseClick: (() -> Unit)? = null
    private var onMuteToggleClick: (() -> Unit)? = null
    private var onFullscreenClick: (() -> Unit)? = null


    init {
        // PIP dimensions and initial position
        val layoutParams = FrameLayout.LayoutParams(width, height)
        // By default the frame sits in the bottom-end corner with 16dp margins on every side.
        layoutParams.gravity = Gravity.BOTTOM or Gravity.END
        layoutParams.setMargins(
            ViewUtils.dpToPx(context, 16),
            ViewUtils.dpToPx(context, 16),
            ViewUtils.dpToPx(context, 16),
            ViewUtils.dpToPx(context, 16)
        )
        // Coordinates place the view's top-start corner instead of the bottom-end position.
        if (coordinates != null) {
            layoutParams.gravity = Gravity.TOP or Gravity.START
            // Coordinates go straight into margins without dpToPx, so they are pixels. For
            // example, (40, 120) puts the top-left corner 40px from the start and 120px from the
            // top.
            layoutParams.setMargins(coordinates.x, coordinates.y, 0, 0)
        }
        this.layoutParams = layoutParams

        // Set a rounded corner background with a black color
        background = GradientDrawable().apply {
            cornerRadius = ViewUtils.dpToPx(context, 12).toFloat() // Set rounded corners
            setColor(Color.BLACK) // Set black background
        }

        closeButton = ViewUtils.createStyledButton(
            context,
            android.R.drawable.ic_menu_close_clear_cancel,
            buttonSize,
            Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 4)
        ) {
            // Does nothing when no close callback is set, including after release.
            onCloseClick?.invoke()
        }

        muteButton = ViewUtils.createStyledButton(
            context,
            if (isMuted) R.drawable.mute else R.drawable.unmute,
            buttonSize,
            Gravity.BOTTOM or Gravity.END,
            marginEnd = ViewUtils.dpToPx(context, 4),
            marginBottom = ViewUtils.dpToPx(context, 4)
        ) {
            // The state flips first, so actionType and the volume both follow the new state.
            isMuted = !isMuted
            val actionType = if (isMuted) "mute" else "unmute"
            // A released player throws IllegalStateException. The warning is logged and the icon,
            // tracking and callback are skipped.
            val volumeSet = try {
                exoPlayer.volume = if (isMuted) 0f else 1f
                true
            } catch (e: IllegalStateException) {
                android.util.Log.w("InAppPIPView", "Cannot set volume on released player: ${e.message}")
                false
            }
            if (volumeSet) {
                muteButton.setImageResource(if (isMuted) R.drawable.mute else R.drawable.unmute)
                // The position is reported in whole seconds, so 12,750 ms becomes 12.
                val currentPositionMs = exoPlayer.currentPosition
                // Pass the uclid property here
                adTracker.videoActionClick(videoAd.uclid, cliUbid, actionType, (currentPositionMs / 1000).toInt())
                onMuteToggleClick?.invoke()
            }
        }

        fullscreenButton = ViewUtils.createStyledButton(
            context,
            R.drawable.fullscreen,
            buttonSize,
            Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 50)
        ) {
           onFullscreenClick?.invoke()
        }

        // These are added first. setVideoView later inserts the video at index 0, so the buttons
        // stay drawn on top.
        addView(closeButton)
        addView(muteButton)
        addView(fullscreenButton)

        // Set up touch listener for dragging
        setOnTouchListener { view, event ->
            val parent = view.parent as? View ?: return@setOnTouchListener false

            // Without a View parent, the listener has already returned false and the event is left
            // unhandled.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Capture initial offset and coordinates
                    dX = event.rawX - view.x
                    // Raw screen coordinates minus the view's position. A press at raw 300 on a
                    // view at x=250 gives dX=50.
                    dY = event.rawY - view.y
                    lastTouchDownX = event.rawX
                    lastTouchDownY = event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // The new position keeps the press offset. If the finger moves to raw 400 with
                    // dX=50, x becomes 350.
                    val newX = event.rawX - dX
                    val newY = event.rawY - dY

                    // Boundary check
                    val maxX = parent.width - view.width
                    val maxY = parent.height - view.height
                    // Clamped to 0 through parent size minus view size, so the frame stays inside
                    // its parent.
                    view.x = newX.coerceIn(0f, maxX.toFloat())
                    view.y = newY.coerceIn(0f, maxY.toFloat())
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Check if this was a click (minimal movement)
                    val xDiff = abs(event.rawX - lastTouchDownX)
                    val yDiff = abs(event.rawY - lastTouchDownY)

                    // Set click threshold (adjust as needed)
                    val clickThreshold = 10

                    // Both axes must stay under 10px. Moving 6px right and 12px down counts as a
                    // drag, so no click fires.
                    if (xDiff < clickThreshold && yDiff < clickThreshold) {
                        // Trigger click if movement is minimal
                        view.performClick()
                    }
                    // Up is consumed either way, so only performClick can trigger the click
                    // listener.
                    true
                }

                else -> false
            }
        }
        // Reached through performClick after a short tap. It hands the ad as a map to the host
        // listener, then records the click.
        setOnClickListener {
            adClickListener?.invoke(videoAd.toMap())
            adTracker.trackAdClick(videoAd.uclid, cliUbid)
        }
    }

    /**
     * Only the state, icon and volume change here. No tracking event is sent, unlike a tap on the
     * mute button.
     */
    fun updateMuteButtonState(isMuted: Boolean) {
        this.isMuted = isMuted
        muteButton.setImageResource(if (isMuted) R.drawable.mute else R.drawable.unmute)
        // Unlike the button path, the icon and state change here even when the player is released.
        try {
            exoPlayer.volume = if (isMuted) 0f else 1f
        } catch (e: IllegalStateException) {
            android.util.Log.w("InAppPIPView", "Cannot update mute state on released player: ${e.message}")
        }
    }

    // Function to set the video view in the PIP
    fun setVideoView(view: View) {
        this.videoView = view
        // The video view is made neither clickable nor focusable, so touches reach this frame's
        // drag and tap handling.
        this.videoView.isClickable = false
        this.videoView.isFocusable = false


        // Index 0 keeps the video beneath the buttons added in init.
        addView(videoView, 0) // Add the video view to the PIP container
    }

    /**
     * Each setter replaces any earlier callback, and release sets all three back to null.
     */
    fun setOnCloseClick(listener: () -> Unit) {
        onCloseClick = listener
    }

    fun setOnMuteToggleClick(listener: () -> Unit) {
        onMuteToggleClick = listener
    }

    fun setOnFullscreenClick(listener: () -> Unit) {
        onFullscreenClick = listener
    }

    override fun onDetachedFromWindow() {
        // Runs before the superclass detach, so the callbacks are cleared as the view leaves the
        // window.
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Releases resources associated with this PIP view.
     */
    fun release() {
        // Errors are logged, not rethrown. The exoPlayer is not released here; only the callbacks
        // and the video view are cleared.
        try {
            // Clear listeners to prevent memory leaks
            onCloseClick = null
            onMuteToggleClick = null
            onFullscreenClick = null
            
            // Remove video view
            if (::videoView.isInitialized) {
                // Guarded by isInitialized because setVideoView may never have been called.
                removeView(videoView)
            }
            
            android.util.Log.d("InAppPIPView", "PIP view resources released")
        } catch (e: Exception) {
            android.util.Log.e("InAppPIPView", "Error releasing PIP view: ${e.message}")
        }
    }
}
