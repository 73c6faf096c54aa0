/*
 * Masks ads in the feed before each frame. Returning true lets every draw proceed, and any failure
 * is swallowed.
 */
package io.github.norvivan.yandexgopatcher

import android.view.ViewGroup
import android.view.ViewTreeObserver

class AdMaskPreDrawListener(private val feed: ViewGroup) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        runCatching { FlexContentHooks.maskAds(feed) }
        return true
    }
}
