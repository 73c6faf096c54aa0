/*
 * Recognizes the history mode enum by its exact set of constant names and returns its
 * FULL_BELOW_RUBRICS constant, or null for any other type.
 */
package io.github.norvivan.yandexgopatcher

internal object MapsHistoryModeSignature {
    private val expectedEntries = setOf(
        "SHORT_ABOVE_RUBRICS",
        "SHORT_BELOW_RUBRICS",
        "FULL_BELOW_RUBRICS",
    )

    fun fullHistoryMode(type: Class<*>): Any? {
        if (!type.isEnum) return null
        val entries = type.enumConstants ?: return null
        val names = entries.mapNotNull { (it as? Enum<*>)?.name }.toSet()
        // The match must be exact: one extra or missing constant rejects the type.
        if (names != expectedEntries) return null
        return entries.firstOrNull { (it as? Enum<*>)?.name == "FULL_BELOW_RUBRICS" }
    }
}
