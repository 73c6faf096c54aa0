/*
 * Resource id names that hideChatAi resolves in the maps package. Six names are hidden in all.
 */
package io.github.norvivan.yandexgopatcher

object MapsChatAiTargets {
    // The four R.id.tab_navigation_chat_ai_* button variants.
    val CHAT_BUTTON_IDS = listOf(
        "tab_navigation_chat_ai_left",
        "tab_navigation_chat_ai_right",
        "tab_navigation_chat_ai_right_with_text",
        "tab_navigation_chat_ai_inside_search",
    )

    // Every resource id that gets hidden: the four buttons above plus the
    // right-icon button and the main screen shutter button.
    val ALL_CHAT_BUTTON_IDS = CHAT_BUTTON_IDS + listOf(
        "tab_navigation_chat_ai_right_icon",
        "main_screen_shutter_chat_ai_button",
    )
}
