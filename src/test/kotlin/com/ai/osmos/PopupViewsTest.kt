/*
 * Drives the popup ad views under Robolectric against a local server. InterstitialAdView shows its
 * ad in a dialog, placed by gravity or at given coordinates, and its close button appears only
 * after a delay. PIPAdView adds a floating, draggable InAppPIPView with close, mute and fullscreen
 * buttons to the activity's decor view, and moves the same player between it and a fullscreen
 * layout. The tests also check that closing releases the player and that showing again replaces
 * the view rather than stacking a second one.
 */
package com.ai.osmos

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.ai.osmos.AdRenderSDK.Coordinates
import com.ai.osmos.AdRenderSDK.InAppPIPView
import com.ai.osmos.AdRenderSDK.InterstitialAdView
import com.ai.osmos.AdRenderSDK.PIPAdView
import com.ai.osmos.stubs.AdServerStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PopupViewsTest {

    private lateinit var server: AdServerStandIn
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    /**
     * Takes the first ImageButton in the dialog as the close button, so it relies on no other
     * ImageButton coming before it.
     */
    private fun closeButtonOf(dialogRoot: View) = dialogRoot.find<ImageButton>().first()

    @Test
    fun interstitialShowsAPopupWhoseCloseButtonAppearsAfterItsDelay() {
        server = standInWithConfig()
        val adData = server.fetchBanner("osmos_sdk/image/v1/i", """{"type": "IMAGE", "value": "{media}/banner.png", "width": 200, "height": 150, "close_button_sec": 2}""")
        var clicked: Map<String, Any?>? = null
        val view = InterstitialAdView(activity, adData, 200, 150, Gravity.BOTTOM)
        view.setAdClickListener { clicked = it }

        // The interstitial shows itself from its constructor; nothing is added to the activity's
        // layout.
        waitUntil("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        // The close button is itself an ImageView, so it is excluded when looking for the ad
        // image.
        waitUntil("the image") { root.find<ImageView>().any { it !is ImageButton && it.drawable != null } }
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        val close = closeButtonOf(root)
        assertEquals(View.INVISIBLE, close.visibility)
        // With close_button_sec 2, the button is still hidden at 1.5 s and visible by 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(View.INVISIBLE, close.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(View.VISIBLE, close.visibility)

        root.find<ImageView>().single { it !is ImageButton }.performClick()
        assertEquals("u-1", clicked?.get("uclid"))
        // A second popup from the same view keeps its own close button when the first one closes.
        view.loadAd(adData, activity as android.content.Context)
        waitUntil("the second dialog") { ShadowDialog.getLatestDialog() !== dialog }
        val second = ShadowDialog.getLatestDialog()
        // Closing the first dialog must not cancel the second dialog's pending reveal, so 2.1 s
        // later its close button is visible.
        close.performClick()
        assertFalse(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertTrue(second.isShowing)
        assertEquals(View.VISIBLE, closeButtonOf(second.window!!.decorView).visibility)
    }

    @Test
    fun videoInterstitialAtCoordinatesReleasesItsPlayerWhenClosed() {
        server = standInWithConfig()
        val adData = server.fetchBanner("osmos_sdk/video/v1/i", """{"type": "VIDEO", "value": "{media}/clip.mp4", "width": 200, "height": 150}""")
        InterstitialAdView(activity, adData, 200, 150, Gravity.CENTER, Coordinates(30, 40))

        waitUntil("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val attributes = dialog.window!!.attributes
        // Given coordinates replace the gravity: the window is anchored at top start and offset by
        // x 30 and y 40.
        assertEquals(Gravity.START or Gravity.TOP, attributes.gravity)
        assertEquals(30, attributes.x)
        assertEquals(40, attributes.y)
        val playerView = dialog.window!!.decorView.find<PlayerView>().single()
        waitUntil("the video") { playerView.player?.isPlaying == true }
        // Without close_button_sec in the ad or the config the button waits 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        closeButtonOf(dialog.window!!.decorView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // Closing a video interstitial detaches and releases its player, leaving the PlayerView
        // with none.
        assertNull(playerView.player)
    }

    @Test
    fun pipFloatsOverTheActivityGoesFullscreenAndBackAndCloses() {
        server = standInWithConfig()
        val adData = server.fetchBanner("osmos_sdk/video/v1/p", """{"type": "VIDEO", "value": "{media}/clip.mp4", "width": 160, "height": 90}""")
        val pipAdView = PIPAdView(activity, adData, 160, 90, Coordinates(100, 200))
        val decor = activity.window.decorView as ViewGroup

        waitUntil("the PIP view") { decor.find<InAppPIPView>().isNotEmpty() }
        // Showing it again replaces the PIP instead of stacking a second one.
        val firstPip = decor.find<InAppPIPView>().single()
        pipAdView.loadAd(adData, activity as Activity?)
        waitUntil("the new PIP view") { decor.find<InAppPIPView>().let { it.isNotEmpty() && it.none { pip -> pip === firstPip } } }
        val pip = decor.find<InAppPIPView>().single()
        // Its top-left corner sits at the coordinates.
        waitUntil("the PIP laid out") { pip.isLaidOut }
        // The coordinates are used as pixels, exactly as given.
        assertEquals(100f to 200f, pip.x to pip.y)
        val playerView = pip.find<PlayerView>().single()
        waitUntil("the video") { playerView.player?.isPlaying == true }
        val player = playerView.player as androidx.media3.exoplayer.ExoPlayer
        // Close, mute and fullscreen buttons sit over the video.
        val (close, mute, fullscreen) = (1..3).map { pip.getChildAt(it) as ImageButton }
        mute.performClick()
        // The PIP starts muted, so the first tap sets volume 1 and sends an unmute action to
        // /events.
        assertEquals(1f, playerView.player?.volume)
        waitUntil("the unmute event") { server.requests("/events").any { it.query["action_type"] == listOf("unmute") } }

        // Dragging moves the PIP.
        val x = pip.x
        // A down then a move of (−50, −20) must shift the PIP; only the fact that it moved is
        // checked, not the distance.
        pip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        pip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 150f, 180f, 0))
        assertNotEquals(x, pip.x)

        fullscreen.performClick()
        assertEquals(View.GONE, pip.visibility)
        // The fullscreen layout is the last child of the decor view, and the same PlayerView is
        // moved into it at full width.
        val full = decor.getChildAt(decor.childCount - 1) as ViewGroup
        assertTrue(playerView.parent === full)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.layoutParams.width)
        // Fullscreen: close, mute and minimize.
        val (_, fullMute, minimize) = (1..3).map { full.getChildAt(it) as ImageButton }
        fullMute.performClick()
        // The fullscreen mute button starts from the current state: volume was 1, so it mutes to
        // 0.
        assertEquals(0f, playerView.player?.volume)
        minimize.performClick()
        assertEquals(View.VISIBLE, pip.visibility)
        assertEquals(View.GONE, full.visibility)
        // Minimize moves the PlayerView back into the PIP and hides the fullscreen layout.
        assertTrue(playerView.parent === pip)
        // The PIP's own mute button goes on from the state set in fullscreen.
        mute.performClick()
        assertEquals(1f, playerView.player?.volume)

        close.performClick()
        assertTrue(decor.find<InAppPIPView>().isEmpty())
        // The ExoPlayer was held in its own variable above because closing leaves it released,
        // which is checked here, along with the PIP being removed from the decor view.
        assertTrue(player.isReleased)
    }
}
