/*
 * Holds shared network timeouts, default second counts for close-button and video-progress timing,
 * and creative path prefixes.
 */
package com.ai.osmos.utils

object Constants {

    const val CONNECT_TIMEOUT = 10000
    const val READ_TIMEOUT = 30000
    const val CLOSE_BUTTON_SEC_DEFAULT = 3
    const val VIDEO_PROGRESS_SEC_DEFAULT = 3
    const val CRT_BANNER_VIDEO = "osmos_sdk/video/v1/"
    const val CRT_BANNER_IMAGE = "osmos_sdk/image/v1/"
    const val CRT_CAROUSEL = "osmos_sdk/carousel/v1/"
}
