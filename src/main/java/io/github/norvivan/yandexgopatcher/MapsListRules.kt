/*
 * Sorts a value into not-a-list, empty, all entries of the item type, or anything else. Hiding is
 * allowed only in the all-matching case, so an empty list or a null entry rules it out.
 */
package io.github.norvivan.yandexgopatcher

object MapsListRules {
    enum class Shape { NOT_LIST, EMPTY, MATCHING, UNEXPECTED }

    fun classify(value: Any?, itemType: Class<*>): Shape {
        if (value !is List<*>) return Shape.NOT_LIST
        if (value.isEmpty()) return Shape.EMPTY
        return if (value.all { it != null && itemType.isInstance(it) }) Shape.MATCHING
        else Shape.UNEXPECTED
    }

    fun canHideTypedItems(value: List<*>, itemType: Class<*>): Boolean =
        classify(value, itemType) == Shape.MATCHING
}
