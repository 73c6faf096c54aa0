/*
 * Finds and removes list entries whose wrapped item is of a marker type. Each entry that is an
 * instance of the wrapper class is unwrapped with the getter and tested against the marker.
 * Entries that are not wrappers are always kept. classify reports what a list holds without
 * changing it. filter builds a copy without the marked entries. Both give up on null entries, null
 * unwrapped items or getter failures.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Method

object MapsBduiRubricRules {
    enum class Shape { NOT_LIST, NO_MARKER, MARKER_PRESENT, UNEXPECTED }

    /**
     * The list without wrapped [marker] items, or null when nothing was removed
     * or the list has an unexpected shape.
     */
    fun filter(value: Any?, wrapper: Class<*>, wrapperItemGetter: Method, marker: Class<*>): List<Any?>? {
        val source = value as? List<*> ?: return null
        // An empty list, or one containing null, returns null, the same result as "nothing
        // removed".
        if (source.isEmpty() || source.any { it == null }) return null

        var removed = false
        val kept = ArrayList<Any?>(source.size)
        for (item in source) {
            if (!wrapper.isInstance(item)) {
                kept += item
                continue
            }
            val entity = try {
                wrapperItemGetter.invoke(item)
            } catch (_: ReflectiveOperationException) {
                return null
            } catch (_: IllegalArgumentException) {
                return null
            }
            if (entity == null) return null
            if (marker.isInstance(entity)) {
                removed = true
            } else {
                kept += item
            }
        }
        // Example: [W(marker), X, W(other)] yields [X, W(other)]. A list with no marked items
        // returns null rather than an equal copy.
        return kept.takeIf { removed }
    }

    fun classify(value: Any?, wrapper: Class<*>, wrapperItemGetter: Method, marker: Class<*>): Shape {
        val source = value as? List<*> ?: return Shape.NOT_LIST
        // Unlike filter, an empty list is a valid NO_MARKER result. Scanning continues after a
        // marker is found, so a later null entry or failing getter still yields UNEXPECTED.
        if (source.isEmpty()) return Shape.NO_MARKER

        var found = false
        for (item in source) {
            item ?: return Shape.UNEXPECTED
            if (!wrapper.isInstance(item)) continue
            val entity = try {
                wrapperItemGetter.invoke(item)
            } catch (_: ReflectiveOperationException) {
                return Shape.UNEXPECTED
            } catch (_: IllegalArgumentException) {
                return Shape.UNEXPECTED
            }
            if (entity == null) return Shape.UNEXPECTED
            if (marker.isInstance(entity)) found = true
        }
        return if (found) Shape.MARKER_PRESENT else Shape.NO_MARKER
    }
}
