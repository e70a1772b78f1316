/*
 * Builds autoplaying, initially muted video ad views on ExoPlayer and keeps each player's mute,
 * visibility and playback state in maps keyed by the player, with the link from view to player in
 * playerMap. A create method makes the player view and seeds the state maps. loadVideoUsingUrl
 * then attaches the media on the main thread and registers a player listener. That listener shows
 * the mute button and starts a once-a-second progress ticker when the player is ready. Scroll
 * callbacks pause and resume playback as the view leaves and re-enters the screen, and a one-shot
 * pre-draw callback reports the impression. Release methods cancel each view's job, detach and
 * release the player and drop its map entries; after safeReleaseAllPlayers,
 * safeStopAndReleasePlayer does nothing.
 */
package com.ai.osmos.AdRenderSDK

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.R
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.ViewUtils
import com.ai.osmos.utils.isVisibleInScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends every impression, click, progress and mute or unmute event for its views through
 * adTracker. Loading and progress jobs run as children of the given coroutineScope, so cancelling
 * that scope stops them too.
 */
class VideoLoader(
    private val coroutineScope: CoroutineScope,
    internal val adTracker: AdTracker
) {

    private lateinit var muteButton: ImageButton

    private var isViewVisible = false
    private var wasPlaying = false
    /**
     * Links each player view to the player it shows; playExclusive, releasePlayer and
     * releaseAllPlayers find players through this map.
     */
    internal val playerMap: MutableMap<PlayerView, ExoPlayer> = ConcurrentHashMap()
    /**
     * True means muted. Every create method seeds it with true, so new ads start silent and the
     * first toggle unmutes.
     */
    internal val muteStateMap: MutableMap<ExoPlayer, Boolean> = ConcurrentHashMap()
    /**
     * Whether the last scroll check found the view on screen; only a change in this value triggers
     * a pause or resume.
     */
    private val visibilityStateMap: MutableMap<ExoPlayer, Boolean> = ConcurrentHashMap()
    /**
     * Whether playback should resume when the view comes back on screen.
     */
    private val wasPlayingStateMap: MutableMap<ExoPlayer, Boolean> = ConcurrentHashMap()
    /**
     * Called with the ad's map and cliUbid the first time a view is drawn while on screen; cleared
     * on full release.
     */
    internal var onViewLoad: ((Map<String, Any?>, String) -> Unit)? = null
    fun setViewLoadListener(listener: (Map<String, Any?>, String) -> Unit) {
        onViewLoad = { adMetadata, cliUbid -> listener(adMetadata, cliUbid) }
    }
    /**
     * Holds one job per player view: first its loading job, then the progress ticker that replaces
     * it.
     */
    private val progressJobMap: MutableMap<PlayerView, Job> = ConcurrentHashMap()
    /**
     * Kept so that release can remove each observer from the same lifecycle it was added to.
     */
    internal val lifecycleObserverMap: MutableMap<ExoPlayer, VideoPlayerLifecycleObserver> = ConcurrentHashMap()

    /**
     * Set once by safeReleaseAllPlayers and never reset, which turns safeStopAndReleasePlayer into
     * a no-op.
     */
    private val isReleased = AtomicBoolean(false)

    /**
     * Builds a framed ad: the player view plus a mute button that stays hidden until the player
     * reaches STATE_READY. When isClamped is true the width and height are used as pixels
     * directly; otherwise they are converted with ViewUtils.dpToPx. Clicks on the video report a
     * click and pass the ad's map to adClickListener.
     */
    internal fun createVideoView(
        context: Context,
        videoAd: VideoAd,
        isClamped: Boolean,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any?>) -> Unit)? = null
    ): FrameLayout {
        val widthPx = if (isClamped) widthDp else ViewUtils.dpToPx(context, widthDp)
        val heightPx = if (isClamped) heightDp else ViewUtils.dpToPx(context, heightDp)

        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = buildPlayerView(context, widthPx, heightPx)
        // Mute state is seeded before the button is built, so the button starts with the mute icon
        // and loadVideoUsingUrl applies volume 0.
        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false // Initialize as not playing

        // This local button shadows the muteButton field, so framed views leave the field
        // unchanged.
        val muteButton = ImageButton(context).apply {
            val currentMuteState = muteStateMap[exoPlayer] ?: false
            setImageResource(if (currentMuteState) R.drawable.mute else R.drawable.unmute)
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true

            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }

            // buildContainer adds the button with its own 90 by 90 pixel params, and these replace
            // the ones set here when the view is added.
            layoutParams = FrameLayout.LayoutParams(
                ViewUtils.dpToPx(context, 24),
                ViewUtils.dpToPx(context, 24),
                Gravity.BOTTOM or Gravity.END
            ).apply {
                bottomMargin = ViewUtils.dpToPx(context, 50)
                marginEnd = ViewUtils.dpToPx(context, 16)
                marginStart = ViewUtils.dpToPx(context, 16)
            }

            visibility = View.GONE

            // The click handler captures this player, so each button toggles only its own ad.
            setOnClickListener {
                toggleMute(this, videoAd, cliUbid, exoPlayer)
            }
        }

        loadVideoUsingUrl(context, videoAd,cliUbid, playerView, exoPlayer, muteButton)
        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)
        return buildContainer(context, widthPx, heightPx, playerView, muteButton)
    }

    /**
     * Wraps a player supplied by the caller. The width and height go to the player view
     * unconverted, so they act as pixels. No mute button is made, and the null passed to
     * loadVideoUsingUrl means STATE_READY has no button to show.
     */
    internal fun createPIPVideoView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any?>) -> Unit)? = null,
        exoPlayer: ExoPlayer
    ): PlayerView {
        val playerView = buildPlayerView(context, widthDp, heightDp)
        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false // Initialize as not playing

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer,null)

        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)

        return playerView
    }

    /**
     * Builds a carousel item, like createVideoView but always converting dp to pixels. It uses a
     * larger mute button from ViewUtils.createStyledButton and sets no click listener on the
     * video. Its scroll and one-shot impression callbacks match the ones addListeners registers.
     */
    internal fun createCarouselVideoView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String
    ): FrameLayout {
        val widthPx = ViewUtils.dpToPx(context, widthDp)
        val heightPx = ViewUtils.dpToPx(context, heightDp)

        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = buildPlayerView(context, widthPx, heightPx)
        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false // Initialize as not playing

        // Create mute button
        val sizeInDp = 36
        val buttonSizePx = ViewUtils.dpToPx(context, sizeInDp)
        // Always true here, because the seed above just wrote it, so the button starts with the
        // mute icon.
        val currentMuteState = muteStateMap[exoPlayer] ?: false

        // Each carousel item toggles the icon of its own button, not the last one created
        lateinit var styledButton: ImageButton
        // The muteButton field ends up holding only the most recently created carousel button.
        muteButton = ViewUtils.createStyledButton(
            context = context,
            iconRes = if (currentMuteState) R.drawable.mute else R.drawable.unmute,
            size = buttonSizePx,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            marginEnd = ViewUtils.dpToPx(context, 10),
            marginBottom = ViewUtils.dpToPx(context, 40)
        ) {
            // styledButton is read only when the button is clicked, and by then the assignment
            // below has run, so the lateinit is set.
            toggleMute(styledButton, videoAd, cliUbid, exoPlayer)
        }
        styledButton = muteButton
        muteButton.visibility = View.GONE

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, muteButton)

        // Pauses and resumes this player as the carousel scrolls it off and on screen.
        playerView.viewTreeObserver.addOnScrollChangedListener {
            checkVisibilityAndHandlePlayback(playerView, exoPlayer)
        }

        // Returns true so drawing is never held back. After the first on-screen frame the callback
        // removes itself, so the impression and onViewLoad fire once per view.
        playerView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (playerView.isVisibleInScreen()) {
                    onViewLoad?.invoke(videoAd.toMap(), cliUbid)
                    adTracker.trackImpression(videoAd.uclid,cliUbid)
                    playerView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })
        return buildContainer(context, widthPx, heightPx, playerView, muteButton)
    }

    /**
     * Hides the built-in playback controls and makes the shutter transparent, so nothing covers
     * the area before the first frame.
     */
    private fun buildPlayerView(context: Context, widthPx: Int, heightPx: Int): PlayerView {
        return PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
            useController = false
            setShutterBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Centers the player in a container of the same pixel size. A given button goes to the bottom
     * end corner at 90 by 90 pixels, 26 pixels above the bottom edge.
     */
    private fun buildContainer(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        playerView: PlayerView,
        muteButton: View? = null
    ): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            addView(playerView, FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER))
            muteButton?.let {
                addView(it, FrameLayout.LayoutParams(90, 90, Gravity.BOTTOM or Gravity.END).apply {
                    bottomMargin = 26
                })
            }
        }
    }

    private fun loadVideoUsingUrl(
        context: Context,
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null
    ) {
        // The player is tracked from the start, so the release methods reach it even when the
        // load below is cancelled or fails. A PIP player supplied by the caller is tracked too.
        playerMap[playerView] = exoPlayer
        // Only reading the URL runs on the IO dispatcher. Everything that touches the player
        // switches to Main, the thread the player and its view are used from.
        val loadingJob = coroutineScope.launch(Dispatchers.IO) {
            try {
                val videoUrl = videoAd.elements.value

                withContext(Dispatchers.Main) {
                    val mediaItem = MediaItem.Builder().setUri(videoUrl).build()
                    exoPlayer.setMediaItem(mediaItem)
                    exoPlayer.prepare()

                    // This listener later shows muteButton and starts progress tracking, so a null
                    // muteButton skips only the button step.
                    exoPlayer.addListener(
                        createPlayerListener(videoAd, cliUbid, playerView, exoPlayer, muteButton)
                    )

                    // Reads the seeded state, which is true for a new ad, so playback starts at
                    // volume 0; a missing entry counts as unmuted.
                    val playerMuteState = muteStateMap[exoPlayer] ?: false
                    try {
                        exoPlayer.volume = if (playerMuteState) 0f else 1f
                    } catch (e: IllegalStateException) {
                        android.util.Log.w("VideoLoader", "Cannot set initial volume on released player: ${e.message}")
                    }

                    // With playWhenReady set, playback starts on its own as soon as the player
                    // reaches STATE_READY.
                    playerView.player = exoPlayer
                    exoPlayer.playWhenReady = true

                    // Manage lifecycle if context is a LifecycleOwner
                    if (context is LifecycleOwner) {
                        // Create and register new observer
                        val observer = VideoPlayerLifecycleObserver(exoPlayer)
                        context.lifecycle.addObserver(observer)
                        lifecycleObserverMap[exoPlayer] = observer
                    }
                }

            } catch (e: Exception) {
                // Failures are only logged. The view stays in playerMap without media, and the
                // release methods still handle it.
                android.util.Log.e("VideoLoader", "Error loading video: ${e.message}", e)
            }
        }
        // This slot first holds the loading job, so releasing the view before loading finishes
        // cancels the load.
        progressJobMap[playerView] = loadingJob
    }

    /**
     * Wires the three callbacks that framed and PIP views share. A click reports the ad click
     * before handing the ad's map to adClickListener. Scrolling rechecks visibility, and a
     * pre-draw callback reports the impression.
     */
    private fun addListeners(
        videoAd: VideoAd, cliUbid: String,
        playerView: PlayerView,
        adClickListener: ((Map<String, Any?>) -> Unit)?,
        exoPlayer: ExoPlayer
    ) {
        playerView.setOnClickListener {
            adTracker.trackAdClick(videoAd.uclid,cliUbid)
            adClickListener?.invoke(videoAd.toMap())
        }

        playerView.viewTreeObserver.addOnScrollChangedListener {
            checkVisibilityAndHandlePlayback(playerView, exoPlayer)

        }

        // Fires once per view: on the first frame drawn while the view is on screen, it calls
        // onViewLoad, tracks the impression and unregisters itself. Returning true lets every
        // frame draw.
        playerView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (playerView.isVisibleInScreen()) {
                    onViewLoad?.invoke(videoAd.toMap(), cliUbid)
                    adTracker.trackImpression(videoAd.uclid,cliUbid)
                    playerView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })
    }


    /**
     * Drives the ad from player state. STATE_READY reveals the mute button and restarts progress
     * tracking, while STATE_ENDED reports the final position and loops the video from the start.
     */
    internal fun createPlayerListener(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null
    ) = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_READY -> {
                    // Show the mute/unmute button
                    Log.d("VideoProgress", "Progress: Start")
                    muteButton?.visibility = View.VISIBLE
                    // STATE_READY can arrive more than once, for instance after buffering or after
                    // the seek back to the start on STATE_ENDED. Each arrival starts a fresh ticker
                    // with its count reset to 0.
                    trackVideoProgressWithEvent(videoAd, cliUbid, playerView, exoPlayer)

                }

                Player.STATE_ENDED -> {
                    // The end event is sent only when the view is on screen, but the video loops
                    // either way.
                    if (playerView.isVisibleInScreen()) {
                        val currentPosition = exoPlayer.currentPosition
                        val totalDuration = exoPlayer.duration
                        Log.d(
                            "VideoProgress",
                            "Progress: End "
                        )
                        fireVideoProgressEvent(videoAd.uclid, cliUbid, currentPosition, totalDuration)
                    }
                    // Seeking back while keeping playWhenReady true makes the ad loop. The player
                    // then reaches STATE_READY again, and a new ticker starts whose first event
                    // comes at 0 seconds.
                    exoPlayer.seekTo(0)
                    exoPlayer.playWhenReady = true
                }
            }
        }
    }

    /**
     * Starts a main-thread ticker that checks once a second. It sends a progress event each time
     * playback has advanced at least the interval since the last event, counting only while the
     * player is playing and the view is on screen.
     */
    internal fun trackVideoProgressWithEvent(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer
    ) {
        val progressJob = coroutineScope.launch(Dispatchers.Main) {
            // The ad's own interval wins, then the configured one, then 3 seconds. With an
            // interval of 0 the check in the loop below passes on every tick, so an event fires
            // every second while the ad is visible and playing.
            val eventProgressTime = videoAd.elements.video_progress_sec
                ?: ConfigManager.getConfig().registerEvent?.videoProgressSec
                ?: Constants.VIDEO_PROGRESS_SEC_DEFAULT

            // Starting at minus the interval makes the very first tick fire. With an interval of
            // 3, at 0 s the test 0 >= -3 + 3 passes and lastFiredSec becomes 0; at 1 s and 2 s
            // nothing fires; at 3 s it fires again. A paused or hidden player skips ticks without
            // moving lastFiredSec.
            var lastFiredSec = -eventProgressTime // Start tracking from 0

            // This loop ends only when the job is cancelled. That happens through progressJobMap
            // on a restart or a release.
            while (true) {
                if (exoPlayer.isPlaying && playerView.isVisibleInScreen()) {
                    val currentPositionMs = exoPlayer.currentPosition
                    // Gives whole seconds by integer division, so 4,999 ms becomes 4.
                    val currentSec = (currentPositionMs / 1000).toInt()

                    if (currentSec >= lastFiredSec + eventProgressTime) {
                        fireVideoProgressEvent(videoAd.uclid, cliUbid, currentPositionMs, exoPlayer.duration)
                        lastFiredSec = currentSec
                    }
                }
                delay(1000)
            }
        }

        // Cancel existing progress job if any
        progressJobMap.remove(playerView)?.cancel()
        // Store in the progress tracking map
        progressJobMap[playerView] = progressJob
    }


    /**
     * Converts both times from milliseconds to whole seconds before reporting, so 15,400 ms of
     * 30,000 ms is sent as 15 of 30.
     */
    internal fun fireVideoProgressEvent(
        uclid: String,
        cliUbid: String,
        currentPosition: Long,
        totalDuration: Long
    ) {
        adTracker.videoProgressEvent(uclid, cliUbid, (currentPosition / 1000).toInt(), (totalDuration / 1000).toInt())
    }

    /**
     * Flips the player's mute state; a missing entry counts as unmuted, so a press then mutes. The
     * volume becomes 0 or 1 and the icon follows the new state. The tracker gets "mute" or
     * "unmute" with the position in whole seconds.
     */
    private fun toggleMute(
        button: ImageButton,
        videoAd: VideoAd,
        cliUbid: String,
        exoPlayer: ExoPlayer
    ) {
        val currentMuteState = muteStateMap[exoPlayer] ?: false
        val newMuteState = !currentMuteState
        muteStateMap[exoPlayer] = newMuteState

        val actionType = if (newMuteState) "mute" else "unmute"
        exoPlayer.volume = if (newMuteState) 0f else 1f

        button.setImageResource(if (newMuteState) R.drawable.mute else R.drawable.unmute)
        val currentPosition = exoPlayer.currentPosition
        adTracker.videoActionClick(videoAd.uclid, cliUbid, actionType, (currentPosition / 1000).toInt())
    }

    /**
     * Acts only when the on-screen state has changed since the last call. The view counts as
     * visible when any part of it lies between the top of the screen and the display height. With
     * a 2,000 px display, a view whose top is at 1,950 and which is 300 px tall spans to 2,250 and
     * is visible, while one whose top is at 2,000 is not. Because visibilityStateMap starts false,
     * the first check that finds the view on screen counts as it becoming visible.
     */
    private fun checkVisibilityAndHandlePlayback(
        playerView: PlayerView,
        exoPlayer: ExoPlayer
    ) {
        val screenLocation = IntArray(2)
        playerView.getLocationOnScreen(screenLocation)

        val screenHeight = android.content.res.Resources.getSystem().displayMetrics.heightPixels
        val viewTop = screenLocation[1]
        val viewBottom = viewTop + playerView.height

        val isVisibleNow = viewTop < screenHeight && viewBottom > 0
        val wasVisible = visibilityStateMap[exoPlayer] ?: false
        val wasPlayerPlaying = wasPlayingStateMap[exoPlayer] ?: false

        if (isVisibleNow && !wasVisible) {
            // View just became visible - start playing if it was previously playing
            visibilityStateMap[exoPlayer] = true

            // A pause on hiding sets this flag, so this branch resumes playback that scrolling
            // stopped.
            if (wasPlayerPlaying) {
                // Restore the player state
                val playerMuteState = muteStateMap[exoPlayer] ?: false
                // If the player throws IllegalStateException, its state entries are dropped and
                // later lookups fall back to their defaults.
                try {
                    exoPlayer.volume = if (playerMuteState) 0f else 1f
                    exoPlayer.play()
                } catch (e: IllegalStateException) {
                    android.util.Log.w("VideoLoader", "Cannot control released player on visible: ${e.message}")
                    // Clean up references
                    muteStateMap.remove(exoPlayer)
                    visibilityStateMap.remove(exoPlayer)
                    wasPlayingStateMap.remove(exoPlayer)
                }
            } else if (exoPlayer.playWhenReady && !exoPlayer.isPlaying) {
                // Player should be playing but isn't - apply the correct volume and mark it as playing
                val playerMuteState = muteStateMap[exoPlayer] ?: false
                try {
                    exoPlayer.volume = if (playerMuteState) 0f else 1f
                    wasPlayingStateMap[exoPlayer] = true
                } catch (e: IllegalStateException) {
                    android.util.Log.w("VideoLoader", "Cannot set volume on released player: ${e.message}")
                    // Clean up references
                    muteStateMap.remove(exoPlayer)
                    visibilityStateMap.remove(exoPlayer)
                    wasPlayingStateMap.remove(exoPlayer)
                }
            }
        } else if (!isVisibleNow && wasVisible) {
            // View just became hidden - pause the player but remember if it was playing
            visibilityStateMap[exoPlayer] = false

            // Only a player that is actually playing is paused and flagged; one that is buffering
            // or already paused is left as it is.
            if (exoPlayer.isPlaying) {
                try {
                    exoPlayer.pause()
                    wasPlayingStateMap[exoPlayer] = true
                } catch (e: IllegalStateException) {
                    android.util.Log.w("VideoLoader", "Cannot pause released player: ${e.message}")
                    // Clean up references
                    muteStateMap.remove(exoPlayer)
                    visibilityStateMap.remove(exoPlayer)
                    wasPlayingStateMap.remove(exoPlayer)
                }
            }
            // If it wasn't playing, don't change anything - just track the visibility state
        }
        // No action needed for cases where visibility didn't change
    }

    /**
     * Does nothing once safeReleaseAllPlayers has run. It stops whatever player is attached to the
     * view, ignoring IllegalStateException, and then releasePlayer releases the player this class
     * tracks for that view.
     */
    fun safeStopAndReleasePlayer(playerView: PlayerView?) {
        if (isReleased.get()) return
        try {
            playerView?.player?.apply {
                // Pause first, then stop
                playWhenReady = false
                stop()
                clearVideoSurface()
            }
        } catch (e: IllegalStateException) {
            // Ignore stop/pause exceptions
        }
        releasePlayer(playerView)
    }

    /**
     * Cancels the view's job first so no ticker reads the player, then detaches the player from
     * the view before stopping and releasing it. Any exception is logged and ends the cleanup. A
     * null view does nothing, and a view not in playerMap only loses its job and has its player
     * reference cleared. Unlike safeStopAndReleasePlayer, it is not blocked by isReleased.
     */
    fun releasePlayer(playerView: PlayerView?) {
        playerView?.let { view ->
            try {
                // Cancel progress tracking job
                progressJobMap.remove(view)?.cancel()

                // Get player before clearing
                val player = playerMap.remove(view)

                // Clear the player reference first
                view.player = null

                player?.apply {

                    // Pause and stop first
                    playWhenReady = false
                    stop()
                    clearVideoSurface()
                    setVideoSurfaceView(null)
                    setVideoTextureView(null)

                    // The entries are keyed by the player itself, so they are removed before
                    // release() while the key is still this player. The observer also leaves the
                    // lifecycle it was added to, the view's context.
                    muteStateMap.remove(this)
                    visibilityStateMap.remove(this)
                    wasPlayingStateMap.remove(this)
                    lifecycleObserverMap.remove(this)?.let { (view.context as? LifecycleOwner)?.lifecycle?.removeObserver(it) }

                    release()
                }
            } catch (e: Exception) {
                // Log the error for debugging
                android.util.Log.e("VideoLoader", "releasePlayer failed: ${e.message}")
            }
        }
    }

    /**
     * Pauses whatever player is attached to the view without touching the state maps, so a later
     * scroll check resumes it if it was flagged as playing earlier.
     */
    fun pause(playerView: PlayerView) {
        playerView.player?.pause()
    }



    /**
     * Pauses every tracked player except the one shown in playerView, then plays that one. If
     * playerView is not in playerMap, all players are paused and none starts.
     */
    fun playExclusive(playerView: PlayerView) {
        playerMap.forEach { (view, player) ->
            if (view != playerView) player.pause()
        }
        playerMap[playerView]?.play()
    }

    /**
     * Stops further onViewLoad calls, while the pre-draw callbacks still track impressions.
     */
    private fun clearViewLoadListener() {
        onViewLoad = null
    }

    /**
     * compareAndSet lets only the first call release; later calls return at once. isReleased stays
     * set for the life of this loader, so safeStopAndReleasePlayer no longer works afterwards. In
     * the fallback the maps are only emptied, without stopping or releasing any player.
     */
    fun safeReleaseAllPlayers() {
        if (isReleased.compareAndSet(false, true)) {
            try {
                releaseAllPlayers()
            } catch (e: IllegalStateException) {
                // Handle handler thread dead - perform minimal cleanup
                android.util.Log.w("VideoLoader", "Handler thread is dead, performing minimal cleanup")
                try {
                    progressJobMap.clear()
                    playerMap.clear()
                    muteStateMap.clear()
                    visibilityStateMap.clear()
                    wasPlayingStateMap.clear()
                    lifecycleObserverMap.clear()
                    onViewLoad = null
                } catch (cleanupException: Exception) {
                    android.util.Log.e("VideoLoader", "Error during minimal cleanup: ${cleanupException.message}")
                }
            } catch (e: Exception) {
                android.util.Log.e("VideoLoader", "Error during safe release: ${e.message}")
            }
        }
    }

    /**
     * The order matters. Jobs are cancelled first so no ticker touches a player during release,
     * then the views let go of their players, then each player is stopped and released. Errors are
     * caught per view and per player, so one failure does not stop the rest.
     */
    private fun releaseAllPlayers() {
        try {
            // Cancel jobs safely
            try {
                progressJobMap.values.forEach { it.cancel() }
                progressJobMap.clear()
            } catch (e: IllegalStateException) {
                // Handler is dead, just clear the map
                progressJobMap.clear()
            } catch (e: Exception) {
                progressJobMap.clear()
            }

            // Remove listener
            clearViewLoadListener()

            // Clear player references from views FIRST (before releasing players)
            try {
                playerMap.keys.forEach { view ->
                    try {
                        view.player = null
                    } catch (e: IllegalStateException) {
                        // Handler is dead, skip this operation
                        android.util.Log.w("VideoLoader", "Handler thread is dead, skipping playerView.player = null")
                    } catch (e: Exception) {
                        android.util.Log.e("VideoLoader", "Error setting playerView.player = null: ${e.message}")
                    }
                }
            } catch (e: IllegalStateException) {
                // Handler is dead, skip all playerView operations
                android.util.Log.w("VideoLoader", "Handler thread is dead, skipping all playerView operations")
            } catch (e: Exception) {
                android.util.Log.e("VideoLoader", "Error iterating playerMap: ${e.message}")
            }

            // Now clear player references and release safely
            val playersToRelease = playerMap.toMap()

            playersToRelease.forEach { (playerView, player) ->
                try {
                    // Clear player from view first
                    playerView.player = null

                    // Then clean up and release player
                    lifecycleObserverMap[player]?.let { (playerView.context as? LifecycleOwner)?.lifecycle?.removeObserver(it) }
                    player.apply {
                        playWhenReady = false
                        stop()
                        clearVideoSurface()
                        setVideoSurfaceView(null)
                        setVideoTextureView(null)
                        release()
                    }
                } catch (e: Exception) {
                    // Log individual player release failures
                    android.util.Log.e("VideoLoader", "Error releasing individual player: ${e.message}")
                }
            }

            // Clear all maps
            playerMap.clear()
            muteStateMap.clear()
            visibilityStateMap.clear()
            wasPlayingStateMap.clear()
            lifecycleObserverMap.clear()

        } catch (e: Exception) {
            android.util.Log.e("VideoLoader", "Error in releaseAllPlayers: ${e.message}")
        }
    }

}
