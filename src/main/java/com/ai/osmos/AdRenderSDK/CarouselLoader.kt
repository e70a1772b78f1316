/*
 * Builds horizontally scrolling ad carousels, either from the cards of one CarouselAd or from a
 * list of MultiAd items, and ties video playback to the card nearest the centre. Each render
 * method sizes the strip with setMaxHeightWidth and attaches an adapter that builds image or video
 * cards. It also adds a 10 dp gap after each card, overlays one dot per item and registers a
 * scroll listener. On every scroll, and once after the first layout, handleVisibleItem picks the
 * child closest to the centre, pauses the video at the old index, recolours the dots and plays the
 * video at the new index. The loader holds one set of this state (the two recyclers, currentIndex
 * and dotsContainer), so a render must run before any scroll callback reads the lateinit recycler
 * it needs.
 */
package com.ai.osmos.AdRenderSDK

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/**
 * Image and video cards of both adapters are built through one ImageLoader and one VideoLoader,
 * both created from the same scope and tracker, and releaseAllPlayers delegates to this same
 * videoLoader.
 */
class CarouselLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    /**
     * Internal rather than private, so other code in the module can reach the loader that plays,
     * pauses and releases the card players.
     */
    internal val videoLoader = VideoLoader(coroutineScope, adTracker)
    /**
     * Set only by renderCarouselView and read by handleVisibleItem when its flag is true; reading
     * it before that render throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Set only by renderMultiAdCarouselView and read on the multi-ad branch of the scroll path,
     * with the same lateinit rule.
     */
    private lateinit var multiRecyclerView: RecyclerView
    /**
     * Written by each render method and passed from there into addScrollListener; the scroll path
     * uses the parameter it captured, not this field.
     */
    private var isCarouselAd = false
    /**
     * Adapter position of the card treated as centred, -1 before the first search finds a child or
     * when no child is laid out; updateDots whitens the dot at this index.
     */
    private var currentIndex = -1
    /**
     * Replaced on each render, so updateDots colours the dots of the most recently rendered
     * carousel.
     */
    private var dotsContainer: LinearLayout? = null


    /**
     * Returns a FrameLayout holding the card strip with the dot row over its bottom edge. The
     * adapter receives the capped dp sizes from setMaxHeightWidth, and the strip's height is their
     * px form.
     */
    fun renderCarouselView(
        context: Context,
        width: Int?,  // in dp
        height: Int?, // in dp
        cliUbid: String,
        adList: List<CarouselAdElement>,
        carouselAd: CarouselAd,
        adClickedListener: ((Map<String, Any?>, Map<String, Any>, String) -> Unit)?
    ): View {

        val frameLayout = FrameLayout(context)
        val layoutResult = setMaxHeightWidth(
            context = context,
            carouselHeight = height,
            carouselWidth = width,
            isCarouselAd = true,
            carouselAd = carouselAd,
            multiAd = null
        )
        val recycler = RecyclerView(context)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The height comes from setMaxHeightWidth in px. The width wraps the cards, which are sized
        // individually in onBindViewHolder.
        recycler.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            layoutResult.finalCarouselHeight
        )
        recycler.layoutManager = layoutManager
        // Set before the listener is wired, because addScrollListener receives this value and
        // keeps it for the life of the strip.
        isCarouselAd = true

        recycler.adapter = CarouselAdapter(
            context = context,
            items = adList,
            carouselAd = carouselAd,
            cliUbid = cliUbid,
            carouselWidth = layoutResult.carouselWidth,
            carouselHeight = layoutResult.carouselHeight,
            firstElementHeight = layoutResult.firstElementHeight,
            firstElementWidth = layoutResult.firstElementWidth,
            isClamped = layoutResult.isClamped,
            adClickedListener = adClickedListener
        )

        this@CarouselLoader.recyclerView = recycler
        setItemDecoration(context, this@CarouselLoader.recyclerView)
        frameLayout.addView(this@CarouselLoader.recyclerView)
        // The MultiAd list is passed as null, so the dots come from adList, one per card.
        addDotIndicator(context, frameLayout, null, adList)
        addScrollListener(isCarouselAd, this@CarouselLoader.recyclerView)

        return frameLayout
    }

    /**
     * Same construction as renderCarouselView, but the sizes come from the first MultiAd's
     * elements and each MultiAd becomes one card. An empty list gives a null MultiAd, so the first
     * element's size falls back to the screen maximums.
     */
    fun renderMultiAdCarouselView(
        context: Context,
        width: Int?,  // in dp
        height: Int?, // in dp
        multiAd: List<MultiAd>,
        adClickListener : ((Map<String, Any?>) -> Unit)?
    ): View {

        val frameLayout = FrameLayout(context)
        val layoutResult = setMaxHeightWidth(
            context = context,
            carouselHeight = height,
            carouselWidth = width,
            isCarouselAd = false,
            multiAd = multiAd.firstOrNull(),
            carouselAd = null
        )
        val recycler = RecyclerView(context)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recycler.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            layoutResult.finalCarouselHeight
        )
        recycler.layoutManager = layoutManager
        isCarouselAd = false
        recycler.adapter = MultiAdAdapter(
            context = context,
            items = multiAd,
            carouselWidth = layoutResult.carouselWidth,
            carouselHeight = layoutResult.carouselHeight,
            firstElementHeight = layoutResult.firstElementHeight,
            firstElementWidth = layoutResult.firstElementWidth,
            isClamped = layoutResult.isClamped,
            adClickListener = adClickListener
        )

        this@CarouselLoader.multiRecyclerView = recycler
        setItemDecoration(context, this@CarouselLoader.multiRecyclerView)
        frameLayout.addView(this@CarouselLoader.multiRecyclerView)
        addDotIndicator(context, frameLayout, multiAd, null)
        addScrollListener(isCarouselAd, this@CarouselLoader.multiRecyclerView)

        return frameLayout
    }

    /**
     * The listener and the posted call both hand the flag chosen at render time to
     * handleVisibleItem, so each strip keeps searching its own recycler even if a later render
     * flips the isCarouselAd field.
     */
    private fun addScrollListener(isCarouselAd: Boolean, recycler: RecyclerView) {
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                handleVisibleItem(isCarouselAd)
            }
        })

        // Trigger once when first laid out
        recycler.post {
            // Running from the queue, after the current pass, lets the first centred card start
            // and light its dot before any scroll happens.
            handleVisibleItem(isCarouselAd)
        }
    }

    /**
     * Adds one grey bullet per item, using ads when it is non-null and elements otherwise; if both
     * are null an empty row is still added. The row spans the frame's width at its bottom, and
     * bottomMargin is 16 raw pixels, not dp.
     */
    private fun addDotIndicator(
        context: Context, frameLayout: FrameLayout,
        ads: List<MultiAd>?,
        elements: List<CarouselAdElement>?
    ) {
        dotsContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = 16
            }
        }

        (ads ?: elements)?.forEach { _ ->
            dotsContainer?.addView(TextView(context).apply {
                text = "•"
                textSize = 20f
                setTextColor(Color.GRAY)
            })
        }

        frameLayout.addView(dotsContainer)
    }

    /**
     * Every card, the last one included, gets a 10 dp gap on its right, which is 30 px at density
     * 3.
     */
    private fun setItemDecoration(context: Context, recycler: RecyclerView) {
        val density = context.resources.displayMetrics.density
        val spacingInPx = (10 * density).toInt()

        recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.right = spacingInPx
            }
        })
    }


    /**
     * Finds the laid-out child whose horizontal centre is nearest the recycler's centre. With a
     * 1080 px wide recycler centerX is 540; a child at left 400 and width 300 has its centre at
     * 550 and distance 10, so it beats a child centred at 900. Ties keep the earlier child. An
     * unchanged index does nothing, so repeated scroll events within one card cost only the
     * search.
     */
    private fun handleVisibleItem(isCarouselAd: Boolean) {
        val centerX = if (isCarouselAd) recyclerView.width / 2 else multiRecyclerView.width / 2
        // Stays -1 when there are no children, and that counts as a change from any real index.
        var mostVisibleIndex = -1
        var minDistance = Int.MAX_VALUE

        if (isCarouselAd) {
            for (i in 0 until recyclerView.childCount) {
                if (recyclerView.childCount == 0) return
                val child = recyclerView.getChildAt(i)
                val childCenter = (child.left + child.width / 2)
                val distance = abs(childCenter - centerX)
                if (distance < minDistance) {
                    minDistance = distance
                    mostVisibleIndex = recyclerView.getChildAdapterPosition(child)
                }
            }
        } else {
            for (i in 0 until multiRecyclerView.childCount) {
                if (multiRecyclerView.childCount == 0) return
                val child = multiRecyclerView.getChildAt(i)
                val childCenter = (child.left + child.width / 2)
                val distance = abs(childCenter - centerX)
                if (distance < minDistance) {
                    minDistance = distance
                    mostVisibleIndex = multiRecyclerView.getChildAdapterPosition(child)
                }
            }
        }

        // Pausing uses the old currentIndex, so it must come before the assignment; the dots are
        // recoloured before the new video is asked to play.
        if (mostVisibleIndex != currentIndex) {
            // Pause current
            val recycler = if (isCarouselAd) recyclerView else multiRecyclerView
            pauseCurrentPlayingVideo(recycler, currentIndex)

            // Play new
            currentIndex = mostVisibleIndex
            updateDots()
            playCurrentVideo(recycler, currentIndex)
        }
    }

    /**
     * Only video holders, of either adapter, are started. Any other holder, or a position with no
     * laid-out holder, is ignored.
     */
    private fun playCurrentVideo(recyclerView: RecyclerView, currentIndex: Int) {
        val holder = recyclerView.findViewHolderForAdapterPosition(currentIndex) ?: return
        val playerView = videoPlayerViewOf(holder) ?: return
        // Deferred to the holder's queue, so playback starts after the current scroll callback
        // has returned.
        holder.itemView.post {
            videoLoader.playExclusive(playerView)
        }
    }

    /**
     * Both adapters define their own VideoViewHolder, so each type is matched separately; a null
     * holder falls to else and gives null.
     */
    private fun videoPlayerViewOf(holder: RecyclerView.ViewHolder?): PlayerView? = when (holder) {
        is CarouselAdapter.VideoViewHolder -> holder.playerView
        is MultiAdAdapter.VideoViewHolder -> holder.playerView
        else -> null
    }

    /**
     * Clears playWhenReady on the holder's player instead of releasing it, leaving release to
     * onViewRecycled. A missing holder, a non-video holder or a view without a player does
     * nothing.
     */
    private fun pauseCurrentPlayingVideo(
        recyclerView: RecyclerView,
        index: Int,
    ) {
        videoPlayerViewOf(recyclerView.findViewHolderForAdapterPosition(index))?.player?.playWhenReady = false
    }

    /**
     * Dot i stands for adapter position i. The dot at currentIndex turns white and every other dot
     * grey, so with currentIndex -1 all of them are grey.
     */
    private fun updateDots() {
        dotsContainer?.let {
            for (i in 0 until it.childCount) {
                (it.getChildAt(i) as? TextView)?.setTextColor(
                    if (i == currentIndex) Color.WHITE else Color.GRAY
                )
            }
        }
    }


    /**
     * The final sizes are px and used for the recycler; carouselWidth and carouselHeight are the
     * capped dp sizes that limit each card. The first element's sizes fall back to the screen
     * maximums when the source has none.
     */
    data class LayoutResult(
        val finalCarouselWidth: Int,      // px
        val finalCarouselHeight: Int,     // px
        val firstElementWidth: Int,       // unchanged firstElement width
        val firstElementHeight: Int,      // unchanged firstElement height
        val carouselWidth: Int,           // clamped dp
        val carouselHeight: Int,          // clamped dp
        val isClamped: Boolean             // whether clamping was applied
    )

    /**
     * Derives the carousel size. The screen gives maxWidth and maxHeight at 80% of its size in dp,
     * for example 288 × 640 on a 1080 × 2400 px screen at density 3. A null width falls back to
     * maxWidth, and a null height falls back to the first element's height. Each value is then
     * capped at its max.
     */
    private fun setMaxHeightWidth(
        context: Context,
        carouselWidth: Int?,
        carouselHeight: Int?,
        isCarouselAd: Boolean,
        carouselAd: CarouselAd?,
        multiAd: MultiAd?
    ): LayoutResult {
        // Screen dimensions in px; the maximums are in dp, like the sizes they cap
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toFloat()
        val density = Resources.getSystem().displayMetrics.density
        val maxWidth = (screenWidth * 0.8f / density).toInt()
        val maxHeight = (screenHeight * 0.8f / density).toInt()

        /**
         * Both branches below overwrite these starting values, falling back to the same maximums
         * when the source gives no size.
         */
        var firstElementWidth = maxWidth
        var firstElementHeight = maxHeight

        if (isCarouselAd) {
            // A carousel takes its size from the first card's media; a null CarouselAd or an empty
            // card list keeps the maximums.
            val firstElement = carouselAd?.elements?.carousel_cards?.firstOrNull()
            firstElementWidth = firstElement?.media?.width ?: maxWidth
            firstElementHeight = firstElement?.media?.height ?: maxHeight
        } else {
            firstElementWidth = multiAd?.elements?.width ?: maxWidth
            firstElementHeight = multiAd?.elements?.height ?: maxHeight
        }

        // Clamp carousel size to 80% of screen
        val safeWidth = carouselWidth ?: maxWidth
        /**
         * A missing height follows the first element, not the maximum, so the strip fits the first
         * card: a null height with a 250 dp first card gives 250 dp, or 750 px at density 3.
         */
        val safeHeight = carouselHeight ?: firstElementHeight

        /**
         * Each value is capped on its own, so the aspect ratio is not kept: 400 × 300 against
         * maximums of 288 × 640 becomes 288 × 300.
         */
        val newWidth = minOf(safeWidth, maxWidth)
        val newHeight = minOf(safeHeight, maxHeight)

        /**
         * This is true only when both sizes were passed and at least one exceeds its max. The
         * capped sizes stay in dp either way: with 1000 × 200 and a max of 288, the height becomes
         * dpToPx(200), which is 600 at density 3.
         */
        val isClamped = (carouselWidth != null && carouselHeight != null) &&
            (carouselWidth > maxWidth || carouselHeight > maxHeight)

        // Convert dp → px
        val finalWidthPx = ViewUtils.dpToPx(context, newWidth)
        val finalHeightPx = ViewUtils.dpToPx(context, newHeight)

        return LayoutResult(
            finalCarouselWidth = finalWidthPx,
            finalCarouselHeight = finalHeightPx,
            firstElementWidth = firstElementWidth,
            firstElementHeight = firstElementHeight,
            carouselWidth = newWidth,
            carouselHeight = newHeight,
            isClamped = isClamped
        )
    }

    /**
     * Turns each CarouselAdElement into one card, video or image by its media type. All cards
     * share the parent CarouselAd's tracking fields and the single cliUbid. Clicks report the
     * CarouselAd map, the element map and the card's destination URL.
     */
    inner class CarouselAdapter(
        private val context: Context,
        private val items: List<CarouselAdElement>,
        private val carouselAd: CarouselAd,
        private val cliUbid: String,
        private val carouselWidth: Int?,
        private val carouselHeight: Int?,
        private val firstElementWidth: Int?,
        private val firstElementHeight: Int?,
        private val isClamped: Boolean,
        private val adClickedListener: ((Map<String, Any?>, Map<String, Any>, String) -> Unit)?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Anything whose media type is not "video", compared ignoring case, is bound as an image
         * card.
         */
        private val TYPE_VIDEO = 1
        private val TYPE_IMAGE = 0

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return if (item.media.type.equals("video", ignoreCase = true)) TYPE_VIDEO else TYPE_IMAGE
        }

        override fun getItemCount(): Int = items.size

        /**
         * Holders start as empty FrameLayouts, and onBindViewHolder fills them, so each bind
         * replaces a reused holder's content.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val frame = FrameLayout(context)

            return if (viewType == TYPE_VIDEO) {
                VideoViewHolder(frame)
            } else {
                ImageViewHolder(frame)
            }
        }

        /**
         * A recycled video holder's player is stopped and released through videoLoader; its next
         * bind creates a fresh player view.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is VideoViewHolder) {
               videoLoader.safeStopAndReleasePlayer(holder.playerView)
            }
            super.onViewRecycled(holder)
        }

        /**
         * Each card is its media size capped by the carousel size in dp, then scaled by density.
         * With media of 400 × 300 and a carousel of 288 × 250 the card is 288 × 250 dp, or 864 ×
         * 750 px at density 3. The !! holds because renderCarouselView passes the non-null
         * LayoutResult sizes.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val url = item.media.value
             val cardWidth: Int = if (item.media.width <= carouselWidth!!) {
                 item.media.width
            } else {
                carouselWidth
            }
            val cardHeight: Int = if (item.media.height <= carouselHeight!!) {
                item.media.height
            } else {
                carouselHeight
            }

            val density = context.resources.displayMetrics.density
            val cardWidthPx = (cardWidth * density).toInt()
            val cardHeightPx = (cardHeight * density).toInt()

           when (holder) {
               is VideoViewHolder -> {
                   // Clears the previous bind's card before adding the new one, since holders are
                   // reused across positions.
                   holder.frame.removeAllViews()

                   // The VideoAd carries the card size in dp.
                   val videoAd: VideoAd = getVideoAdObject(
                       carouselAd = carouselAd,
                       carouselAdElement = item,
                       carouselWidth = cardWidth,
                       carouselHeight = cardHeight
                   )

                   // The id joins cliUbid and the adapter position, so each card of this ad gets
                   // its own string; position 2 ends in "-2".
                   val videoView = videoLoader.createCarouselVideoView(
                       context,
                       videoAd,
                       cardWidth,
                       cardHeight,
                       "$cliUbid-$position"
                   )
                   // The returned container's first child must be a PlayerView, and the cast
                   // throws otherwise. The holder keeps it so the scroll path and onViewRecycled
                   // can reach the player.
                   holder.playerView = videoView.getChildAt(0) as PlayerView

                   // The click listener runs before the click is tracked; cli_ubid was set from
                   // cliUbid, so the !! holds on this path.
                   holder.frame.setOnClickListener {
                       adClickedListener?.invoke(carouselAd.toMap(), item.toMap(), videoAd.elements.destination_url.toString())
                       adTracker.trackAdClick(videoAd.uclid, videoAd.cli_ubid!!)
                   }

                   holder.frame.addView(videoView, FrameLayout.LayoutParams(cardWidthPx, cardHeightPx))
               }
               is ImageViewHolder ->{
                   holder.frame.removeAllViews()
                   // The ImageAd is built with the px card size, while createImageView below gets
                   // the dp size.
                   val imageAd: ImageAd = getImageAdObject(
                       carouselAd = carouselAd,
                       carouselAdElement = item,
                       carouselWidth = cardWidthPx,
                       carouselHeight = cardHeightPx
                   )

                   val imageView = imageLoader.createImageView(context,cardWidth,cardHeight,isClamped)
                   imageLoader.loadImage(imageAd,imageView, "$cliUbid-$position",true)

                   holder.frame.setOnClickListener {
                      adClickedListener?.invoke(carouselAd.toMap(), item.toMap(), imageAd.elements.destination_url.toString())
                      adTracker.trackAdClick(imageAd.uclid, imageAd.cli_ubid!!)
                   }

                   holder.frame.addView(imageView, FrameLayout.LayoutParams(cardWidthPx, cardHeightPx))
               }
           }
        }

        /**
         * Combines the CarouselAd's ids, rank, crt, metadata and tracking URLs with this element's
         * media value, type and destination and the given card size. Its cli_ubid is the adapter's
         * cliUbid.
         */
        private fun getVideoAdObject(
            carouselAd: CarouselAd,
            carouselAdElement: CarouselAdElement,
            carouselWidth: Int,
            carouselHeight: Int
        ): VideoAd {
            return VideoAd(
                client_id = carouselAd.client_id,
                au = carouselAd.au,
                rank = carouselAd.rank,
                click_tracking_url = carouselAd.click_tracking_url,
                impression_tracking_url = carouselAd.impression_tracking_url,
                uclid = carouselAd.uclid,
                crt = carouselAd.crt,
                elements = AdElement(
                    value = carouselAdElement.media.value,
                    height = carouselHeight,
                    width = carouselWidth,
                    type = carouselAdElement.media.type,
                    destination_url = carouselAdElement.destination_url
                ),
                adMetadata = carouselAd.adMetadata,
                cli_ubid = cliUbid
            )
        }

        /**
         * Same mapping as getVideoAdObject, producing an ImageAd.
         */
        private fun getImageAdObject(
            carouselAd: CarouselAd,
            carouselAdElement: CarouselAdElement,
            carouselWidth: Int,
            carouselHeight: Int
        ): ImageAd {
            return ImageAd(
                client_id = carouselAd.client_id,
                au = carouselAd.au,
                rank = carouselAd.rank,
                click_tracking_url = carouselAd.click_tracking_url,
                impression_tracking_url = carouselAd.impression_tracking_url,
                uclid = carouselAd.uclid,
                crt = carouselAd.crt,
                elements = AdElement(
                    value = carouselAdElement.media.value,
                    height = carouselHeight,
                    width = carouselWidth,
                    type = carouselAdElement.media.type,
                    destination_url = carouselAdElement.destination_url
                ),
                adMetadata = carouselAd.adMetadata,
                cli_ubid = cliUbid
            )
        }

        /**
         * playerView is set on each bind; reading it before the holder is bound throws, since it
         * is lateinit.
         */
        inner class VideoViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
            lateinit var playerView: PlayerView
        }

        inner class ImageViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
    }

    /**
     * Reports the element's own media size, not the capped card size, together with its value,
     * type and destination URL.
     */
    private fun CarouselAdElement.toMap(): Map<String, Any> {
        return mapOf(
            "value" to media.value,
            "height" to media.height,
            "width" to media.width,
            "type" to media.type,
            "destination_url" to destination_url
        )
    }

    /**
     * Releases players through the shared videoLoader, not through either recycler.
     */
    fun releaseAllPlayers() = videoLoader.safeReleaseAllPlayers()

    /**
     * Builds one card per MultiAd, each with its own ids and cli_ubid. Sizing and view types
     * follow CarouselAdapter, but a click reports a single map built from the card's ad object.
     * Video players are also paused when their view leaves the window.
     */
    inner class MultiAdAdapter(
        private val context: Context,
        private val items: List<MultiAd>,
        private val carouselWidth: Int?,
        private val carouselHeight: Int?,
        private val firstElementWidth: Int?,
        private val firstElementHeight: Int?,
        private val isClamped: Boolean,
        private val adClickListener: ((Map<String, Any?>) -> Unit)?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_VIDEO = 1
        private val TYPE_IMAGE = 0

        override fun getItemViewType(position: Int): Int {
            val multiAd = items[position]
            return if (multiAd.elements.type.equals("video", ignoreCase = true)) TYPE_VIDEO else TYPE_IMAGE
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val frame = FrameLayout(context)
            return if (viewType == TYPE_VIDEO) VideoViewHolder(frame) else ImageViewHolder(frame)
        }

        // As in CarouselAdapter, the player is stopped and released when the holder is recycled.
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is VideoViewHolder) {
                videoLoader.safeStopAndReleasePlayer(holder.playerView)
            }
            super.onViewRecycled(holder)
        }

        // Same capping as CarouselAdapter: elements of 320 × 480 against a 288 × 640 carousel give
        // a 288 × 480 dp card.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val multiAd = items[position]
            val cardWidth = if (multiAd.elements.width <= carouselWidth!!) multiAd.elements.width else carouselWidth
            val cardHeight = if (multiAd.elements.height <= carouselHeight!!) multiAd.elements.height else carouselHeight

            val density = context.resources.displayMetrics.density
            val cardWidthPx = (cardWidth * density).toInt()
            val cardHeightPx = (cardHeight * density).toInt()

            when (holder) {
                is VideoViewHolder -> {
                    holder.frame.removeAllViews()
                    // Here both the VideoAd and the ImageAd get the card size in dp.
                    val videoAd = getVideoAdObject(multiAd, carouselHeight = cardHeight, carouselWidth = cardWidth)

                    // The id uses the ad's own cli_ubid with the position, so cards of different
                    // ads keep distinct prefixes.
                    val videoView = videoLoader.createCarouselVideoView(
                        context,
                        videoAd,
                        cardWidth,
                        cardHeight,
                        "${videoAd.cli_ubid}-$position"
                    )
                    // The first child of the returned view is cast to PlayerView, and the cast
                    // throws if it is anything else.
                    val playerView = videoView.getChildAt(0) as PlayerView
                    holder.playerView = playerView
                    // Pause the player once its view leaves the window
                    playerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                        }

                        // The player is paused, not released, so a card that comes back from the
                        // cache without a rebind still has it; onViewRecycled releases it. Each
                        // bind adds a listener to its new PlayerView.
                        override fun onViewDetachedFromWindow(v: View) {
                            videoLoader.pause(playerView)
                        }
                    })

                    // Tracking uses the ad's own cli_ubid, and the !! throws if the ad has none.
                    holder.frame.setOnClickListener {
                        adClickListener?.invoke(videoAd.toMap())
                        adTracker.trackAdClick(videoAd.uclid, videoAd.cli_ubid!!)
                    }

                    holder.frame.addView(videoView, FrameLayout.LayoutParams(cardWidthPx, cardHeightPx))
                }

                is ImageViewHolder -> {
                    holder.frame.removeAllViews()
                    val imageAd = getImageAdObject(multiAd, carouselHeight = cardHeight, carouselWidth = cardWidth)

                    val imageView = imageLoader.createImageView(context, cardWidth, cardHeight, isClamped)
                    imageLoader.loadImage(imageAd, imageView, "${imageAd.cli_ubid}-$position", true)

                    holder.frame.setOnClickListener {
                        adClickListener?.invoke(imageAd.toMap())
                        adTracker.trackAdClick(imageAd.uclid, imageAd.cli_ubid!!)
                    }

                    holder.frame.addView(imageView, FrameLayout.LayoutParams(cardWidthPx, cardHeightPx))
                }
            }
        }

        // Copies the MultiAd's fields and replaces the element size with the capped card size;
        // cli_ubid comes from the ad itself.
        private fun getVideoAdObject(
            multiAd: MultiAd,
            carouselWidth: Int,
            carouselHeight: Int
        ): VideoAd {
            return VideoAd(
                client_id = multiAd.client_id,
                au = multiAd.au,
                rank = multiAd.rank,
                click_tracking_url = multiAd.click_tracking_url,
                impression_tracking_url = multiAd.impression_tracking_url,
                uclid = multiAd.uclid,
                crt = multiAd.crt,
                elements = AdElement(
                    value = multiAd.elements.value,
                    height = carouselHeight,
                    width = carouselWidth,
                    type = multiAd.elements.type,
                    destination_url = multiAd.elements.destination_url
                ),
                adMetadata = multiAd.adMetadata,
                cli_ubid = multiAd.cli_ubid
            )
        }

        // Same mapping as getVideoAdObject, producing an ImageAd.
        private fun getImageAdObject(
            multiAd: MultiAd,
            carouselWidth: Int,
            carouselHeight: Int
        ): ImageAd {
            return ImageAd(
                client_id = multiAd.client_id,
                au = multiAd.au,
                rank = multiAd.rank,
                click_tracking_url = multiAd.click_tracking_url,
                impression_tracking_url = multiAd.impression_tracking_url,
                uclid = multiAd.uclid,
                crt = multiAd.crt,
                elements = AdElement(
                    value = multiAd.elements.value,
                    height = carouselHeight,
                    width = carouselWidth,
                    type = multiAd.elements.type,
                    destination_url = multiAd.elements.destination_url
                ),
                adMetadata = multiAd.adMetadata,
                cli_ubid = multiAd.cli_ubid
            )
        }

        // playerView is set on each video bind; since it is lateinit, reading it on an unbound
        // holder throws.
        inner class VideoViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
            lateinit var playerView: PlayerView
        }

        inner class ImageViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
    }
}
