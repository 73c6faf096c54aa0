/*
 * Classifies a list by whether every entry has the item type and whether any entry has the troika
 * type. It builds a copy without troika entries only when one is present; every other shape yields
 * null, so a caller can leave the value untouched.
 */
package io.github.norvivan.yandexgopatcher

object MapsModernTransitRules {
    enum class Shape { NOT_LIST, EMPTY, TROIKA_PRESENT, NO_TROIKA, UNEXPECTED }

    fun classify(value: Any?, itemType: Class<*>, troika: Class<*>): Shape {
        val values = value as? List<*> ?: return Shape.NOT_LIST
        if (values.isEmpty()) return Shape.EMPTY
        if (values.any { it == null || !itemType.isInstance(it) }) return Shape.UNEXPECTED
        return if (values.any { troika.isInstance(it) }) Shape.TROIKA_PRESENT else Shape.NO_TROIKA
    }

    fun withoutTroika(value: Any?, itemType: Class<*>, troika: Class<*>): List<Any>? =
        if (classify(value, itemType, troika) != Shape.TROIKA_PRESENT) null
        else (value as List<*>).filterNot { troika.isInstance(it) }.map { it!! }
}
