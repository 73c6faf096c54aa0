/*
 * Hides a floating promo button in the maps UI by making its slot INVISIBLE, and shows it again
 * when maps_poi is off or the slot no longer matches. update takes a root view, first revisits the
 * slots it hid earlier, then searches that root depth-first for a new slot. Hidden slots are kept
 * as WeakHashMap keys, so a slot dropped from the view tree can be collected without explicit
 * removal.
 */
package io.github.norvivan.yandexgopatcher

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.WeakHashMap

internal object MapsPromoOverlay {
    /**
     * Keys are the slots this object made INVISIBLE; the Boolean value is only a marker.
     */
    private val hiddenSlots = WeakHashMap<ViewGroup, Boolean>()

    fun update(root: View) {
        // With maps_poi off, every remembered slot that is still INVISIBLE is shown again and the
        // record is cleared.
        if (!XDyn.isEnabled("maps_poi")) {
            hiddenSlots.keys.toList().forEach { slot ->
                if (slot.visibility == View.INVISIBLE) slot.visibility = View.VISIBLE
            }
            hiddenSlots.clear()
            return
        }
        // Keys are copied first because entries are removed inside the loop; slots under a
        // different root are left untouched.
        hiddenSlots.keys.toList().forEach { slot ->
            if (slot.rootView != root) return@forEach
            // A slot under this root that is still hidden and still matches ends the whole update,
            // so no second slot is hidden.
            if (slot.visibility == View.INVISIBLE && matches(slot)) return
            if (slot.visibility == View.INVISIBLE) slot.visibility = View.VISIBLE
            hiddenSlots.remove(slot)
        }
        val group = root as? ViewGroup ?: return
        val slot = find(group) ?: return
        hiddenSlots[slot] = true
        slot.visibility = View.INVISIBLE
        XDyn.hit("EFFECT/maps_poi/floating_promo")
    }

    /**
     * Returns the first match in depth-first child order; a subtree whose root is not VISIBLE is
     * skipped entirely, including the root passed in.
     */
    private fun find(parent: ViewGroup): ViewGroup? {
        if (parent.visibility != View.VISIBLE) return null
        if (matches(parent)) return parent
        for (index in 0 until parent.childCount) {
            val nested = parent.getChildAt(index) as? ViewGroup ?: continue
            find(nested)?.let { return it }
        }
        return null
    }

    private fun matches(slot: ViewGroup): Boolean {
        if (slot.childCount != 1 || slot.isClickable) return false
        val promo = slot.getChildAt(0) as? ViewGroup ?: return false
        // The promo must be a clickable square with exactly two children, sitting alone in a
        // non-clickable slot.
        if (!promo.isClickable || promo.childCount != 2 || promo.height != promo.width) {
            return false
        }
        // A zero-size promo passes only when it is GONE, its first child is INVISIBLE and its
        // second is VISIBLE.
        if (promo.width == 0 && (
                promo.visibility != View.GONE ||
                    promo.getChildAt(0).visibility != View.INVISIBLE ||
                    promo.getChildAt(1).visibility != View.VISIBLE
                )
        ) {
            return false
        }

        val stack = slot.parent as? ViewGroup ?: return false
        // Example: a 300x100 slot needs a parent exactly 300 wide, taller than 200, holding
        // exactly two children.
        if (stack.childCount != 2 || stack.width != slot.width ||
            slot.height <= 0 || slot.width <= slot.height ||
            stack.height <= slot.height * 2
        ) {
            return false
        }

        // The parent's first child must be another GONE zero-size view whose top equals the slot's
        // bottom, and the slot must be more than twice as wide as the promo.
        val hiddenMap = stack.getChildAt(0)
        if (hiddenMap == slot || hiddenMap.visibility != View.GONE ||
            hiddenMap.width != 0 || hiddenMap.height != 0 ||
            hiddenMap.top != slot.bottom || slot.width <= promo.width * 2
        ) {
            return false
        }

        // Both promo children must be ImageViews exactly filling the promo from its top-left
        // corner.
        for (index in 0 until 2) {
            val image = promo.getChildAt(index) as? ImageView ?: return false
            if (image.width != promo.width || image.height != promo.height ||
                image.left != 0 || image.top != 0
            ) {
                return false
            }
        }
        return true
    }
}
