/*
 * Ties one ExoPlayer to a host lifecycle: playback pauses on the owner's pause, plays on its
 * resume, and on destroy the player is released and this observer unregistered. Errors from an
 * already released player are logged, not thrown.
 */
package com.ai.osmos.AdRenderSDK

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Lifecycle observer to handle ExoPlayer pause/resume based on activity lifecycle
 */
internal class PIPPlayerLifecycleObserver(private val player: ExoPlayer) : DefaultLifecycleObserver {
    override fun onPause(owner: LifecycleOwner) {
        try {
            player.pause()
        } catch (e: IllegalStateException) {
            // Player might be released, log the exception
            android.util.Log.w("PIPPlayerLifecycleObserver", "Cannot pause released player on app background: ${e.message}")
        }
    }

    /**
     * Adding this observer to an owner that is already resumed delivers this callback at once, so
     * playback starts as soon as it is registered.
     */
    override fun onResume(owner: LifecycleOwner) {
        try {
            player.play()
        } catch (e: IllegalStateException) {
            // Player might be released, log the exception
            android.util.Log.w("PIPPlayerLifecycleObserver", "Cannot resume released player on app foreground: ${e.message}")
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        try {
            player.release()
            // Runs only if release returned without throwing.
            owner.lifecycle.removeObserver(this)
        } catch (e: Exception) {
            android.util.Log.e("PIPPlayerLifecycleObserver", "Error releasing player or removing observer: ${e.message}")
        }
    }
}
