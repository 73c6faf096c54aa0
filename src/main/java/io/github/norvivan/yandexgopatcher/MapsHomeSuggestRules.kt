/*
 * Returns null when any entry is null or not of the item type. Otherwise it returns an empty list
 * when recommendations are hidden, the list minus chat entries when only chat is hidden, or the
 * input unchanged.
 */
package io.github.norvivan.yandexgopatcher

object MapsHomeSuggestRules {
    fun filter(
        items: List<*>,
        itemType: Class<*>,
        chatAiType: Class<*>,
        hideRecommendations: Boolean,
        hideChatAi: Boolean,
    ): List<*>? = when {
        items.any { it == null || !itemType.isInstance(it) } -> null
        // This branch comes before the chat check, so with both flags on the result is empty.
        hideRecommendations -> emptyList<Any?>()
        hideChatAi -> items.filterNot { chatAiType.isInstance(it) }
        else -> items
    }
}
