/*
 * Reads the server address from the launching intent, sends both display ads and events to it,
 * then on the main thread fetches one banner, wraps it in a BannerAdView inside a plain
 * FrameLayout and registers a product view. The fields stay public so a host can read the fetched
 * banner, its view and the last clicked ad.
 */
package com.ai.osmos.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.ai.osmos.AdRenderSDK.AdRenderer
import com.ai.osmos.AdRenderSDK.BannerAdView
import com.ai.osmos.EventSDK.RegisterEvent
import com.ai.osmos.OsmosSDK
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * An app's screen: configures the SDK, shows a banner ad and registers a product view.
 * The ad server's address comes in the intent's "ad_server" extra.
 */
class ExampleActivity : Activity() {

    var banner: Map<String, Any> = emptyMap()
    var bannerView: BannerAdView? = null
    var clickedAd: Map<String, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes launch throw at once if the intent carries no ad_server extra.
        val server = intent.getStringExtra("ad_server")!!
        OsmosSDK.initialize(this, mapOf(
            "client_id" to "10088",
            "display_ads" to mapOf("domain_uri" to server),
            "register_event" to mapOf("domain_uri" to server)
        ))
        val container = FrameLayout(this)
        setContentView(container)

        MainScope().launch {
            banner = AdRenderer().fetchBannerAdsWithAu("shopper-1", "HOME", "home_banner")
            bannerView = BannerAdView(this@ExampleActivity, banner, 320, 100).apply {
                setAdClickListener { ad -> clickedAd = ad }
            }
            container.addView(bannerView)
            RegisterEvent().registerViewProductEvent("shopper-1", "sku-1", "199")
        }
    }
}
