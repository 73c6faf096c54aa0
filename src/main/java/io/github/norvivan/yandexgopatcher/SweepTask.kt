/*
 * Reposts itself every 700 ms on FlexContentHooks.sweepHandler, updating the maps overlay or
 * sweeping ad cards while the decor is shown, and stops once the decor detaches.
 */
package io.github.norvivan.yandexgopatcher

import android.view.View

class SweepTask(
    private val decor: View,
    private val maps: Boolean,
) : Runnable {

    override fun run() {
        if (!decor.isAttachedToWindow) {
            FlexContentHooks.sweepTargets.remove(decor)
            return
        }
        runCatching {
            if (decor.isShown) {
                if (maps) MapsPromoOverlay.update(decor) else FlexContentHooks.sweepAdCards(decor)
            }
        }
        FlexContentHooks.sweepHandler.postDelayed(this, 700L)
    }
}
