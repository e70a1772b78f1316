/*
 * Properties every ad subtype must supply, which toMap reads directly.
 */
package com.ai.osmos.AdRenderSDK

abstract class BaseAd {
    abstract val cli_ubid: String?
    abstract val adMetadata: Map<String,Any>?
    abstract val elementsType: AdType
    abstract val crt : String
}
