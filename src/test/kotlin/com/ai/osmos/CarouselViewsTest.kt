/*
 * Drives CarouselAdView and MultiAdCarouselView under Robolectric, using ads fetched through
 * AdRenderer from a local server. Both views show pages in a horizontal RecyclerView with a row of
 * • dots, where the white dot marks the selected page. The carousel tests check one card per
 * carousel_cards entry, card clicks, the screen cap, and that scrolling selects a video card and
 * plays it. The multi-ad tests check one page per ad, click events carrying the user id, and that
 * only the selected video page plays.
 */
package com.ai.osmos

import android.app.Activity
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.AdRenderSDK.AdRenderer
import com.ai.osmos.AdRenderSDK.CarouselAdView
import com.ai.osmos.AdRenderSDK.MultiAdCarouselView
import com.ai.osmos.stubs.AdServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CarouselViewsTest {

    private lateinit var server: AdServerStandIn
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.close()

    /**
     * Builds one card's JSON pointing at the server's media, with width defaulting to 250 and
     * height fixed at 80. It reads server.url, so it works only after the server has started.
     */
    private fun card(file: String, type: String, n: Int, width: Int = 250) =
        """{"media": {"value": "${server.url}/$file", "width": $width, "height": 80, "type": "$type"}, "destination_url": "https://shop/$n"}"""

    /**
     * The dots are the TextViews whose text is •, in layout order, and their colours show which
     * page is selected.
     */
    private fun dotColors(view: android.view.View) =
        view.find<TextView>().filter { it.text == "•" }.map { it.currentTextColor }

    @Test
    fun carouselShowsEveryCardWithDotsAndReportsCardClicks() {
        server = standInWithConfig()
        server.adsDocument = adsDocument(adJson("u-car", "osmos_sdk/carousel/v1/c",
            """{"carousel_cards": [${card("banner.png", "image", 1)}, ${card("clip.mp4", "video", 2)}, ${card("banner.png", "image", 3)}]}"""))
        val adData = runBlocking { AdRenderer().fetchCarouselAdWithAu("cli-1", "HOME", "unit_1") }
        val clicks = mutableListOf<Triple<Map<String, Any?>, Map<String, Any?>, String>>()
        val carousel = CarouselAdView(activity, adData, 300, 100)
        // The listener receives the ad's map, the clicked card's map and the card's destination
        // URL. Each call is kept in order, so clicks.last() is the latest.
        carousel.setAdItemClickListener { ad, item, url -> clicks += Triple(ad, item, url) }
        activity.setContentView(carousel)

        waitUntil("the first card's image") { carousel.find<ImageView>().firstOrNull()?.drawable != null }
        val recycler = carousel.find<RecyclerView>().single()
        assertEquals(RecyclerView.HORIZONTAL, (recycler.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).orientation)
        assertEquals(3, recycler.adapter?.itemCount)
        // The card nearest the centre is the selected one: its dot is white.
        waitUntil("the first dot selected") { dotColors(carousel) == listOf(Color.WHITE, Color.GRAY, Color.GRAY) }

        // Before any scroll, child 0 is the card at adapter position 0.
        recycler.getChildAt(0).performClick()
        assertEquals("u-car", clicks.single().first["uclid"])
        assertEquals("https://shop/1", clicks.single().second["destination_url"])
        assertEquals("https://shop/1", clicks.single().third)
        waitUntil("the click event") { server.requests("/aclick").any { it.query["uclid"] == listOf("u-car") } }

        // Scrolling a little over one card's width must make the second card, the video, the one
        // nearest the centre.
        recycler.scrollBy(260, 0)
        waitUntil("the video card selected") { dotColors(carousel) == listOf(Color.GRAY, Color.WHITE, Color.GRAY) }
        waitUntil("the video card playing") { carousel.find<PlayerView>().singleOrNull()?.player?.isPlaying == true }
        // Adapter position is used here because after scrolling, child 0 is no longer position 0.
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("https://shop/2", clicks.last().third)
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp-xhdpi")
    fun carouselSizesInDpAreCappedAtEightyPercentOfTheScreen() {
        server = standInWithConfig()
        server.adsDocument = adsDocument(adJson("u-car", "osmos_sdk/carousel/v1/c", """{"carousel_cards": [${card("banner.png", "image", 1, width = 600)}]}"""))
        val adData = runBlocking { AdRenderer().fetchCarouselAdWithAu("cli-1", "HOME", "unit_1") }
        // The screen is 400 x 600 dp at density 2: at most 320 dp (640 px) wide.
        val carousel = CarouselAdView(activity, adData, 1000, 100)
        activity.setContentView(carousel)

        waitUntil("the card") { carousel.find<ImageView>().isNotEmpty() }
        // The requested 1000 dp is capped at 320 dp, which is 640 px. The height of 100 dp is
        // under the cap and becomes 200 px at density 2.
        assertEquals(640, carousel.find<ImageView>().single().layoutParams.width)
        assertEquals(200, carousel.find<RecyclerView>().single().layoutParams.height)
    }

    @Test
    fun multiAdCarouselShowsOnePagePerAdAndReportsClicks() {
        server = standInWithConfig()
        // Makes an image ad's JSON for a given uclid, with every ad sharing one image.
        val image = { uclid: String -> adJson(uclid, "osmos_sdk/image/v1/m", """{"type": "IMAGE", "value": "${server.url}/banner.png", "width": 250, "height": 80}""") }
        server.adsDocument = adsDocument(image("u-a"), image("u-b"))
        val adData = runBlocking { AdRenderer().fetchMultiAdCarouselWithAu("cli-1", "HOME", "unit_1", 2) }
        var clicked: Map<String, Any?>? = null
        val view = MultiAdCarouselView(activity, adData, 300, 100)
        view.setAdClickListener { clicked = it }
        activity.setContentView(view)

        waitUntil("the first page's image") { view.find<ImageView>().firstOrNull()?.drawable != null }
        val recycler = view.find<RecyclerView>().single()
        assertEquals(2, recycler.adapter?.itemCount)
        assertEquals(2, dotColors(view).size)
        recycler.getChildAt(0).performClick()
        assertEquals("u-a", clicked?.get("uclid"))
        // The click event must carry the clicked page's uclid and the cli_ubid passed to the
        // fetch.
        waitUntil("the click event") { server.requests("/aclick").any { it.query["uclid"] == listOf("u-a") && it.query["cli_ubid"] == listOf("cli-1") } }
    }

    @Test
    fun multiAdVideoPagesPlayOneAtATimeAndKeepTheirPlayersWhenScrolledBack() {
        server = standInWithConfig()
        val video = { uclid: String -> adJson(uclid, "osmos_sdk/video/v1/m", """{"type": "VIDEO", "value": "${server.url}/clip.mp4", "width": 250, "height": 80}""") }
        server.adsDocument = adsDocument(video("u-a"), video("u-b"), video("u-c"))
        val adData = runBlocking { AdRenderer().fetchMultiAdCarouselWithAu("cli-1", "HOME", "unit_1", 3) }
        val view = MultiAdCarouselView(activity, adData, 300, 100)
        activity.setContentView(view)

        // Waits until position 1 is bound as well, so both pages' players can be taken before any
        // scroll.
        waitUntil("the pages") { view.find<RecyclerView>().singleOrNull()?.findViewHolderForAdapterPosition(1) != null }
        val recycler = view.find<RecyclerView>().single()
        val (first, second) = (0..1).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView.find<PlayerView>().single() }
        waitUntil("the first video playing") { first.player?.isPlaying == true }
        // 130 px is enough to make the second page the selected one; the first must then pause.
        recycler.scrollBy(130, 0)
        waitUntil("only the second video playing") { second.player?.isPlaying == true && first.player?.isPlaying == false }
        // Scrolled off and back, the first page comes back from the cache with its player.
        recycler.scrollBy(460, 0)
        recycler.scrollBy(-460, 0)
        // The same PlayerView objects taken before scrolling are checked, so this passes only if
        // the first page's view was kept with its player.
        waitUntil("the first video playing again") { first.player?.isPlaying == true }
    }
}
