/*
 * Classifies an ad from its type string, ignoring case.
 */
package com.ai.osmos.AdRenderSDK

enum class AdType {
    IMAGE, VIDEO, CAROUSEL, MULTI_AD, UNKNOWN;

    companion object {
        fun fromString(type: String?): AdType {
            // Null or unrecognised strings give UNKNOWN; for example "video" becomes VIDEO.
            return when (type?.uppercase()) {
                "IMAGE" -> IMAGE
                "VIDEO" -> VIDEO
                "CAROUSEL" -> CAROUSEL
                "MULTI_AD" -> MULTI_AD
                else -> UNKNOWN
            }
        }
    }
}
