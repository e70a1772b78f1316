/*
 * Builds ExampleActivity under Robolectric against a local server that serves example/ads.json
 * with every {server} mark swapped for the server's own URL. It waits for the banner image and two
 * /events requests, clicks the image, and then waits for the /aclick request. Nothing is asserted:
 * it only prints what the activity fetched and what the server received.
 */
package com.ai.osmos.example

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import com.ai.osmos.AdRenderSDK.ImageAd
import com.ai.osmos.stubs.AdServerStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Hosts the example app under Robolectric, with the ad and event server stand-in on 127.0.0.1.
 * Not a test: run it with `mvn -B test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * Robolectric's main looper runs only when idled, so each pass drains it and then sleeps to
     * let network threads progress. After 500 passes of 20 ms, about 10 s, it returns silently, so
     * a hang shows up as null or false output rather than a failure.
     */
    private fun runMainLooperUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val server = AdServerStandIn("", File("example/media"))
        server.adsDocument = File("example/ads.json").readText().replace("{server}", server.url)
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java).putExtra("ad_server", server.url)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()

        val image = { activity.bannerView?.getChildAt(0) as? ImageView }
        runMainLooperUntil { image()?.drawable != null && server.requests("/events").size >= 2 }
        val ad = activity.banner["ad"] as? ImageAd
        println("Fetched banner: ad unit ${ad?.au}, crt ${ad?.crt}, image ${ad?.elements?.value}")
        println("Banner image view shown: ${image()?.isShown == true && image()?.drawable != null}")

        image()?.performClick()
        runMainLooperUntil { server.requests("/aclick").isNotEmpty() }
        println("Click listener got: ${activity.clickedAd}")
        for (request in server.requests) {
            // event_time is dropped from the printed queries so the output is the same on every
            // run.
            println("Stand-in received: ${request.method} ${request.path} ${request.query.filterKeys { it != "event_time" }}")
        }
        server.close()
    }
}
