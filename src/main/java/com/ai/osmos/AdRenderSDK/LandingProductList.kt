/*
 * Holds one landing product's SKU identifier, currency and image link.
 */
package com.ai.osmos.AdRenderSDK

data class LandingProductList (
    val sku_id: String,
    val e_currency: String,
    val e_image_link: String
)
