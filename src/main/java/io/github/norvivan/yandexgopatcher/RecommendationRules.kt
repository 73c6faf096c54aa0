/*
 * Holds two lists of regular expressions for recommendation, feed, media, stories, discovery,
 * places and food sections and snippets, which RecommendationsHooks passes to SectionFilter rules.
 */
package io.github.norvivan.yandexgopatcher

import kotlin.text.Regex

internal object RecommendationRules {
    /**
     * Several entries overlap, such as feed, feed_.* and feed(_[a-z0-9_]+)?; the suffix groups
     * allow only lowercase letters, digits and underscores, while the .* forms allow any
     * characters.
     */
    val sections = listOf(
        Regex("recommendations?(_[a-z0-9_]+)?"),
        Regex("personal_recommendations?(_[a-z0-9_]+)?"),
        Regex("media(_[a-z0-9_]+)?"),
        Regex("stories(_[a-z0-9_]+)?"),
        Regex("feed(_[a-z0-9_]+)?"),
        Regex("feed"),
        Regex("feed_.*"),
        Regex("closing_snippetfeed.*"),
        Regex("feed_tab.*"),
        Regex("feed_section.*"),
        Regex("feed_onboarding_scroll_anchor"),
        Regex("feed_recommendations(_[a-z0-9_]+)?"),
        Regex("discovery(_[a-z0-9_]+)?"),
        Regex("places(_[a-z0-9_]+)?"),
        Regex("eda(_[a-z0-9_]+)?"),
        Regex("eats(_[a-z0-9_]+)?"),
    )
    /**
     * Unlike sections, this list uses a broader personal prefix, which also covers
     * personal_slider, and has no bare feed entry.
     */
    val snippets = listOf(
        Regex("recommendations?(_[a-z0-9_]+)?"),
        Regex("personal(_slider)?(_[a-z0-9_]+)?"),
        Regex("media(_[a-z0-9_]+)?"),
        Regex("stories(_[a-z0-9_]+)?"),
        Regex("feed_.*"), Regex("closing_snippetfeed.*"), Regex("feed_tab.*"),
        Regex("feed_section.*"), Regex("feed_onboarding_scroll_anchor"),
        Regex("feed_recommendations(_[a-z0-9_]+)?"),
        Regex("discovery(_[a-z0-9_]+)?"), Regex("places(_[a-z0-9_]+)?"),
        Regex("eda(_[a-z0-9_]+)?"), Regex("eats(_[a-z0-9_]+)?"),
    )
}
