package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.R
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Shows one video ad as a floating view over the activity's decor view, with a fullscreen mode
 * that reuses the same player and video view. It holds one ExoPlayer and one lifecycle observer at
 * a time.
 */
class PIPLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    private var pipContainer: InAppPIPView? = null
    private var fullscreenContainer: FrameLayout? = null

    private lateinit var videoView: View // ExoPlayer view
    private lateinit var muteButton: ImageButton
    private  var isMuted = true
    private val videoLoader = VideoLoader(coroutineScope, adTracker)
    
    // Keep track of the current player and lifecycle observer for proper cleanup
    private var currentExoPlayer: ExoPlayer? = null
    private var currentLifecycleObserver: PIPPlayerLifecycleObserver? = null
    private var currentActivity: Activity? = null
    
    // Main method to show PIP video ad
    fun showPIP(activity: Activity, ad: VideoAd, cliUbid: String, width: Int,
                height: Int, coordinates: Coordinates? = Coordinates(0, 0), isClamped: Boolean,adClickListener: ((Map<String, Any?>) -> Unit)?
    ) {
        // Ensure any existing player is properly released, and its views removed, before creating
        // a new one
        listOf(pipContainer, fullscreenContainer).forEach { (it?.parent as? ViewGroup)?.removeView(it) }
        currentExoPlayer?.let { existingPlayer ->
            try {
                // Calling showPIP again replaces the player, so the previous one is released
                // first. A failure here is logged and the new player is still built.
                existingPlayer.release()
            } catch (e: Exception) {
                Log.e("PIPLoader", "Error releasing existing ExoPlayer: ${e.message}")
            }
        }
        
        val exoPlayer = createPlayer(activity)
        // Tracked so cleanUp and the next showPIP can release it.
        currentExoPlayer = exoPlayer  // Track the current player
        
        // Convert dimensions from DP to PX if needed
        val finalWidth = if (isClamped) width else ViewUtils.dpToPx(activity, width)
        val finalHeight = if (isClamped) height else ViewUtils.dpToPx(activity, height)

        // Prepare video view with specified dimensions
        videoView = videoLoader.createPIPVideoView(activity, ad, finalWidth, finalHeight,  cliUbid,adClickListener,exoPlayer)
        
        // Create InAppPIPView with the ExoPlayer
        val pipView = InAppPIPView(activity, ad, cliUbid, exoPlayer, adTracker, finalHeight, finalWidth, coordinates,adClickListener)
        
        // Apply margins for proper spacing
        val layoutParams = FrameLayout.LayoutParams(finalWidth, finalHeight)
        // Margins are raw pixels, not dp.
        layoutParams.setMargins(50, 50, 50, 50)
        if (coordinates != null) {
            // An explicit position is used only when both x and y are nonzero. For example, (0,
            // 120) falls back to the bottom-end corner. Null coordinates leave the gravity unset.
            if (coordinates.x != 0 && coordinates.y != 0) {
                layoutParams.gravity = Gravity.TOP or Gravity.START
                // The coordinates replace the margins, so (100, 200) draws the view at 100, 200 px.
                layoutParams.setMargins(coordinates.x, coordinates.y, 0, 0)
            } else {
                layoutParams.gravity = Gravity.BOTTOM or Gravity.END
            }
        }
        pipView.layoutParams = layoutParams
        
        pipView.setVideoView(videoView)
        pipView.setOnCloseClick { cleanUp() }
        pipView.setOnMuteToggleClick { isMuted = !isMuted }
        pipView.setOnFullscreenClick {
            showFullscreen(activity, ad, cliUbid,exoPlayer)
        }
        
        // Add a background to avoid white flash
        pipView.setBackgroundColor(Color.BLACK)
        
        pipContainer = pipView

        // Register lifecycle observer to handle activity lifecycle events
        if (activity is LifecycleOwner) {
            // Remove old lifecycle observer if it exists
            currentLifecycleObserver?.let { oldObserver ->
                currentActivity?.let { oldActivity ->
                    if (oldActivity is LifecycleOwner) {
                        // Detaches the earlier activity's observer so it no longer drives the
                        // previous, released player.
                        oldActivity.lifecycle.removeObserver(oldObserver)
                    }
                }
            }
            
            // Add new lifecycle observer
            val newObserver = PIPPlayerLifecycleObserver(exoPlayer)
            // Pause and resume follow the activity. An activity that is not a LifecycleOwner gets
            // no observer, and playback does not follow its lifecycle.
            activity.lifecycle.addObserver(newObserver)
            currentLifecycleObserver = newObserver
            currentActivity = activity
        }
        
        // Add the view on top of the activity's decor view
        val rootView = activity.window.decorView as ViewGroup
        // Added to the decor view so the PIP floats above the activity's content.
        rootView.addView(pipView)
    }

    /**
     * Moves the existing video view into a new full-screen container on the decor view. The same
     * ExoPlayer keeps playing, so position is kept.
     */
    private fun showFullscreen(activity: Activity, videoAd: VideoAd, cliUbid: String,exoPlayer: ExoPlayer) {
        // A container left hidden by an earlier minimize or close is removed before a new one.
        fullscreenContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        fullscreenContainer = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // A view can have only one parent. addView would throw IllegalStateException if the view
        // were still attached to the PIP.
        videoView.parent?.let { parent ->
            (parent as? ViewGroup)?.removeView(videoView)
        }

        videoView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        fullscreenContainer?.addView(videoView)
        // The PIP is hidden rather than removed so minimize or close can show it again.
        pipContainer?.visibility = View.GONE

        // Calculate button size for fullscreen
        val fullscreenButtonSize = ViewUtils.dpToPx(activity, 36)
        
        
        val muteButtonMarginBottom = ViewUtils.dpToPx(activity, 40)
        val marginEnd = ViewUtils.dpToPx(activity, 10)
        
        // Create styled mute button using ViewUtils reusable method
        muteButton = ViewUtils.createStyledButton(
            context = activity,
            iconRes = if(isMuted) R.drawable.mute else R.drawable.unmute,
            size = fullscreenButtonSize,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            marginEnd = marginEnd,
            marginBottom = muteButtonMarginBottom
        ) {
            // Shares isMuted with the PIP mute toggle, so both views show the same state.
            isMuted = !isMuted
            val actionType=if(isMuted) "mute" else "unmute"
            // Apply the new volume to the player
            val volumeSet = try {
                exoPlayer.volume = if (isMuted) 0f else 1f
                true
            } catch (e: IllegalStateException) {
                android.util.Log.w("PIPLoader", "Cannot set volume on released player: ${e.message}")
                false
            }
            
            // Update button icon and action text only if volume was set successfully
            if (volumeSet) {
                muteButton.setImageResource(
                    if (isMuted) R.drawable.mute else R.drawable.unmute
                )
                // Position is in milliseconds and is reported in whole seconds. For example,
                // 12,500 ms becomes 12.
                val currentPositionMs=exoPlayer.currentPosition
                adTracker.videoActionClick(videoAd.uclid, cliUbid, actionType,(currentPositionMs/1000).toInt())
            }
        }
        
        val closeButton = ViewUtils.createStyledButton(
            context = activity,
            iconRes = android.R.drawable.ic_menu_close_clear_cancel,
            size = fullscreenButtonSize,
            gravity = Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(activity, 30),
            marginEnd = ViewUtils.dpToPx(activity, 10)
        ) {
            // Puts the video back into the PIP. The full-screen container is hidden but stays
            // attached to the decor view.
            fullscreenContainer?.removeView(videoView)
            pipContainer?.setVideoView(videoView)
            // Keeps the PIP mute icon in step with a toggle made in fullscreen.
            pipContainer?.updateMuteButtonState(isMuted)
            fullscreenContainer?.visibility = View.GONE
            pipContainer?.visibility = View.VISIBLE
        }

        // Create styled minimize button using ViewUtils reusable method
        val minimizeButton = ViewUtils.createStyledButton(
            context = activity,
            iconRes = R.drawable.exit_fullscreen,
            size = fullscreenButtonSize,
            gravity = Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(activity, 30),
            marginEnd = ViewUtils.dpToPx(activity, 50)
        ) {
            // First, restore the video player to PIP size and visibility
            fullscreenContainer?.removeView(videoView)
            pipContainer?.setVideoView(videoView)
            // Keeps the PIP mute icon in step with a toggle made in fullscreen.
            pipContainer?.updateMuteButtonState(isMuted)
            // Then update visibility states
            fullscreenContainer?.visibility = View.GONE
            pipContainer?.visibility = View.VISIBLE
        }
        // Applies the current mute state to the player's volume before fullscreen is shown.
        // muteButton must already be assigned.
        updateMuteButtonState(exoPlayer,isMuted)
        fullscreenContainer?.addView(closeButton)
        fullscreenContainer?.addView(muteButton)
        fullscreenContainer?.addView(minimizeButton)



        val rootView = activity.window.decorView as ViewGroup
        rootView.addView(fullscreenContainer)
    }

    fun createPlayer(context: Context):ExoPlayer{
        // The application context keeps the player from holding a reference to the activity.
        return ExoPlayer.Builder(context.applicationContext).build()
    }


    // Helper method to update mute button state
    fun updateMuteButtonState(exoPlayer: ExoPlayer?,isMuted:Boolean) {
        if (exoPlayer==null) return
        muteButton.setImageResource(
            if(isMuted) R.drawable.mute else R.drawable.unmute
        )
        val volumeValue = if (isMuted) 0f else 1f
        try {
            exoPlayer.volume = volumeValue
        } catch (e: IllegalStateException) {
            android.util.Log.w("PIPLoader", "Cannot update mute state on released player: ${e.message}")
        }
    }

    private fun removeViewFromWindow(context: Context) {
        pipContainer?.let {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.removeView(it)
        }
        fullscreenContainer?.let {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.removeView(it)
        }
        fullscreenContainer = null
        pipContainer = null
    }

    /**
     * The observer is removed before the player is released so onPause or onResume cannot reach a
     * released player. Every field is nulled, so a repeat call finds nothing to do.
     */
    fun cleanUp() {
        try {
            // Remove lifecycle observer before releasing player
            currentLifecycleObserver?.let { observer ->
                currentActivity?.let { activity ->
                    if (activity is LifecycleOwner) {
                        try {
                            activity.lifecycle.removeObserver(observer)
                        } catch (e: Exception) {
                            Log.e("PIPLoader", "Error removing lifecycle observer: ${e.message}")
                        }
                    }
                }
            }
            // Cleared even if removing the observer failed.
            currentLifecycleObserver = null
            currentActivity = null
            
            // Stop the player, detach its video outputs and release it
            currentExoPlayer?.let { player ->
                try {
                    // Stop the player first
                    player.stop()
                    // Clear any video output surfaces
                    player.clearVideoSurface()
                    // Clear any video surface views
                    player.setVideoSurfaceView(null)
                    // Clear any video texture views
                    player.setVideoTextureView(null)
                    // Release the player
                    player.release()
                } catch (e: Exception) {
                  Log.e("PIPLoader", "Error releasing ExoPlayer: ${e.message}")
                }
            }
            currentExoPlayer = null
            
            // Clean up views
            pipContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
                // Releases the PIP view's own resources after it is detached.
                container.release()
            }
            
            fullscreenContainer?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
            
            // Clear references
            pipContainer = null
            fullscreenContainer = null
        } catch (e: Exception) {
            Log.e("PIPLoader", "Error during cleanup: ${e.message}")
        }
    }
}
