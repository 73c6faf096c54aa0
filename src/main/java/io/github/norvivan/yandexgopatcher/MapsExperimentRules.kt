package io.github.norvivan.yandexgopatcher

object MapsExperimentRules {
    const val PROFILE_WEBVIEW_KEY = "new_personal_page_with_web_view"

    /**
     * This is true only for the exact key; null or any other string gives false.
     */
    fun shouldUseLegacyProfile(key: String?): Boolean = key == PROFILE_WEBVIEW_KEY
}
