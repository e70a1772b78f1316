/*
 * Adds a test for whether a shown view has at least half its area visible on screen.
 */
package com.ai.osmos.utils

import android.graphics.Rect
import android.view.View

fun View.isVisibleInScreen(): Boolean {
    if (!isShown) return false
    val rect = Rect()
    // For example, a 100x200 view passes only if 10000 or more of its pixels are visible.
    return getGlobalVisibleRect(rect) && rect.width() * rect.height() >= width * height * 0.5
}
