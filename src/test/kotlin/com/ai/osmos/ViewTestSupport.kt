package com.ai.osmos

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, while the views' IO work and the stand-in run on their threads. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", condition())
}

/** Every view under [root], depth first. */
fun descendants(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

inline fun <reified T : View> View.find(): List<T> = descendants(this).filterIsInstance<T>()
