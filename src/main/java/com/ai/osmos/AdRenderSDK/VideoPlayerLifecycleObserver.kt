package com.ai.osmos.AdRenderSDK

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Ties the player to one lifecycle: paused in background, resumed in foreground, released on
 * destroy.
 */
class VideoPlayerLifecycleObserver(
    private val player: ExoPlayer
) : DefaultLifecycleObserver {

    override fun onPause(owner: LifecycleOwner) {
        // App is moving to the background, pause the video
        try {
            player.pause()
        } catch (e: IllegalStateException) {
            // Edge case: Player was released before the app paused
            Log.w("VideoPlayerLifecycle", "Cannot pause released player on app background: ${e.message}")
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        // App is returning to the foreground, resume the video
        try {
            player.play()
        } catch (e: IllegalStateException) {
            // Edge case: Player was released before the app resumed
            Log.w("VideoPlayerLifecycle", "Cannot resume released player on app foreground: ${e.message}")
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // The Lifecycle is shutting down: release the player.
        try {
            // If release throws, removeObserver is skipped and this observer stays registered.
            player.release()
            // Remove the observer from the Lifecycle owner
            owner.lifecycle.removeObserver(this)
        } catch (e: Exception) {
            // Failures are only logged, so destroying the lifecycle is never interrupted here.
            Log.e("VideoPlayerLifecycle", "Error releasing player or removing observer: ${e.message}")
        }
    }
}
