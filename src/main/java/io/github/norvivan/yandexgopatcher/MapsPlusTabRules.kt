/*
 * Compares a tab label with the fixed promotion text after trimming; null never matches.
 */
package io.github.norvivan.yandexgopatcher

internal object MapsPlusTabRules {
    fun isPromotionTabLabel(label: CharSequence?): Boolean =
        label?.toString()?.trim() == "Свои Плюсы"
}
