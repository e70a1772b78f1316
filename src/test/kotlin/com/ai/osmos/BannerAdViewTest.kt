/*
 * Drives BannerAdView under Robolectric against a local server that serves both ad data and media.
 * An image banner must load, fire its load and click listeners, and send impression and click
 * events. A video banner must autoplay muted, toggle sound from its mute button, and send progress
 * and action events. Data the view rejects must end as a hidden TextView. Sizes are clamped to 80%
 * of the screen, and a view whose context is not a lifecycle owner must still load.
 */
package com.ai.osmos

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.ai.osmos.AdRenderSDK.BannerAdView
import com.ai.osmos.AdRenderSDK.ImageAd
import com.ai.osmos.stubs.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BannerAdViewTest {

    private lateinit var server: AdServerStandIn
    /**
     * A started activity gives each view a window to attach to; a test reuses the same activity
     * for all its views.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    @Test
    fun imageBannerShowsTheImageReportsImpressionAndClick() {
        server = standInWithConfig()
        val adData = server.fetchBanner("osmos_sdk/image/v1/banner", """{"type": "IMAGE", "value": "{media}/banner.png?v=AbC", "width": 200, "height": 60}""")
        var loaded: ImageAd? = null
        var clicked: Map<String, Any?>? = null
        val banner = BannerAdView(activity, adData, 200, 60)
        // Only the ad passed to the load listener is checked; its second argument is ignored.
        banner.setViewLoadListener { ad, _ -> loaded = ad }
        banner.setAdClickListener { clicked = it }
        activity.setContentView(banner)

        waitUntil("the image") { banner.find<ImageView>().singleOrNull()?.drawable != null }
        assertEquals("u-1", loaded?.uclid)
        // The image is asked for at its own address, capitals included.
        assertEquals(listOf("AbC"), server.requests("/banner.png").single().query["v"])
        waitUntil("the impression") { server.events("funnel_impression").isNotEmpty() }

        banner.find<ImageView>().single().performClick()
        assertEquals("u-1", clicked?.get("uclid"))
        waitUntil("the click event") { server.requests("/aclick").any { it.query["uclid"] == listOf("u-1") } }
    }

    @Test
    fun videoBannerPlaysWithMuteButtonAndReportsProgressAndActions() {
        server = standInWithConfig()
        val adData = server.fetchBanner("osmos_sdk/video/v1/clip", """{"type": "VIDEO", "value": "{media}/clip.mp4", "width": 200, "height": 120, "video_progress_sec": 1}""")
        val banner = BannerAdView(activity, adData)
        activity.setContentView(banner)

        waitUntil("the player") { banner.find<PlayerView>().singleOrNull()?.player?.isPlaying == true }
        // The mute button is taken as the second child of the banner's first child, so the test
        // depends on that layout order.
        val mute = (banner.getChildAt(0) as android.view.ViewGroup).getChildAt(1) as ImageButton
        waitUntil("the mute button") { mute.visibility == View.VISIBLE }
        waitUntil("a progress event") { server.events("funnel_video_progress").isNotEmpty() }
        assertEquals(listOf("u-1"), server.events("funnel_video_progress").first().query["uclid"])
        // Video starts at volume 0. Each tap on the mute button flips the volume and sends a
        // funnel_video_action with unmute or mute.
        assertEquals(0f, banner.find<PlayerView>().single().player?.volume)

        mute.performClick()
        assertEquals(1f, banner.find<PlayerView>().single().player?.volume)
        waitUntil("the unmute event") { server.events("funnel_video_action").any { it.query["action_type"] == listOf("unmute") } }
        mute.performClick()
        waitUntil("the mute event") { server.events("funnel_video_action").any { it.query["action_type"] == listOf("mute") } }
    }

    @Test
    fun emptyDataUnsupportedCrtAndFormatsShowTheEmptyView() {
        server = standInWithConfig()
        // Each case must end as one TextView child that is GONE. The cases are empty data, a
        // carousel crt passed to a banner, an SVG image, an empty URL, and AVI or HLS video.
        val cases = listOf(
            emptyMap(),
            server.fetchBanner("osmos_sdk/carousel/v1/x", """{"type": "IMAGE", "value": "{media}/banner.png"}"""),
            server.fetchBanner("osmos_sdk/image/v1/x", """{"type": "IMAGE", "value": "{media}/banner.svg"}"""),
            server.fetchBanner("osmos_sdk/image/v1/x", """{"type": "IMAGE", "value": ""}"""),
            server.fetchBanner("osmos_sdk/video/v1/x", """{"type": "VIDEO", "value": "{media}/clip.avi"}"""),
            server.fetchBanner("osmos_sdk/video/v1/x", """{"type": "VIDEO", "value": "{media}/clip.m3u8"}""")
        )
        for (adData in cases) {
            val banner = BannerAdView(activity, adData)
            waitUntil("the empty view for $adData") { banner.childCount == 1 && banner.getChildAt(0) is TextView }
            assertEquals(View.GONE, banner.getChildAt(0).visibility)
        }
        // A supported image ad gets no empty view.
        val image = BannerAdView(activity, server.fetchBanner("osmos_sdk/image/v1/x", """{"type": "IMAGE", "value": "{media}/banner.JPG?v=1"}"""))
        waitUntil("the image view") { image.childCount == 1 }
        assertTrue(image.getChildAt(0) is ImageView)
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-xhdpi")
    fun sizesOverEightyPercentOfTheScreenAreClampedAndTakenAsPixels() {
        server = standInWithConfig()
        val adData = server.fetchBanner("osmos_sdk/image/v1/x", """{"type": "IMAGE", "value": "{media}/banner.png", "width": 50, "height": 50}""")
        // The screen is 800 x 1200 px: at most 640 x 960. Sizes are dp, so 500 dp (1000 px) is over it.
        val sizes = listOf(100 to 60, 500 to 60, 100 to 2000).map { (width, height) ->
            val banner = BannerAdView(activity, adData, width, height)
            waitUntil("the image view") { banner.childCount == 1 && banner.getChildAt(0) is ImageView }
            banner.getChildAt(0).layoutParams.let { it.width to it.height }
        }
        // Width and height are clamped separately. 100 × 60 dp gives 200 × 120 px; 500 dp wide is
        // capped at 640 px; 2000 dp tall is capped at 960 px. The ad's own 50 × 50 is not used
        // when a size is passed.
        assertEquals(listOf(200 to 120, 640 to 120, 200 to 960), sizes)
    }

    @Test
    fun bannerOutsideALifecycleOwnerStillLoadsAfterBeingReattached() {
        server = standInWithConfig()
        val adData = server.fetchBanner("osmos_sdk/image/v1/x", """{"type": "IMAGE", "value": "{media}/banner.png"}""")
        // A ContextWrapper around the activity is not a lifecycle owner. The view is detached and
        // reattached before loadAd, and the image must still arrive.
        val banner = BannerAdView(android.content.ContextWrapper(activity), emptyMap())
        activity.setContentView(banner)
        activity.setContentView(android.widget.FrameLayout(activity))
        activity.setContentView(banner)
        banner.loadAd(adData, banner.context)
        waitUntil("the image") { banner.find<ImageView>().singleOrNull()?.drawable != null }
    }
}
