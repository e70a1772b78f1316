/*
 * Describes one ad element by value, size and type, with an optional destination and timing.
 */
package com.ai.osmos.AdRenderSDK

import com.ai.osmos.utils.Constants

/**
 * Landing products default to an empty list rather than null, and the close button defaults to 2
 * seconds.
 */
data class AdElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destination_url: String? = null,
    val landing_product_list: List<LandingProductList>? = emptyList(),
    val video_progress_sec: Int? = Constants.VIDEO_PROGRESS_SEC_DEFAULT,
    val close_button_sec: Int? = 2   // Default value as 2
)
