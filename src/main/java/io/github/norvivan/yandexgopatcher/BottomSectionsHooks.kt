/*
 * Declares a hook group keyed "block_bottom_sections" that hooks no classes and works only through
 * two regex rule lists under that same key, one for sections and one for snippets.
 */
package io.github.norvivan.yandexgopatcher

// Blocks the bottom sections, rubrics and feed.
class BottomSectionsHooks : HookGroup("block_bottom_sections") {

    /**
     * Nothing is hooked here; blocking comes only from the rule lists below.
     */
    override fun apply(loader: ClassLoader) {}

    /**
     * Unlike snippetRules, this list also covers spacer_section_ followed by digits, e.g.
     * spacer_section_3.
     */
    override val filterRules = listOf(
        SectionFilter.Rule(
            "block_bottom_sections",
            listOf(
                Regex("bottom_items(_[a-z0-9_]+)?"),
                Regex("bottom_screen(_[a-z0-9_]+)?"),
                Regex("bottomsection[a-z0-9_]*"),
                Regex("rubrics?(_[a-z0-9_]+)?"),
                Regex("spacer_section_[0-9]+"),
                // Feed container and items inside it.
                Regex("feed(_[a-z0-9_]+)?"),
                Regex("feed_.*"),
                Regex("closing_snippet.*"),
                Regex("feed_tab.*"),
                Regex("feed_section.*"),
                Regex("feed_onboarding_scroll_anchor"),
            ),
        ),
    )

    /**
     * Same patterns as filterRules except that there is no spacer_section_ pattern.
     */
    override val snippetRules = listOf(
        SectionFilter.Rule(
            "block_bottom_sections",
            listOf(
                Regex("bottom_items(_[a-z0-9_]+)?"),
                Regex("bottom_screen(_[a-z0-9_]+)?"),
                Regex("bottomsection[a-z0-9_]*"),
                Regex("rubrics?(_[a-z0-9_]+)?"),
                Regex("feed(_[a-z0-9_]+)?"),
                Regex("feed_.*"),
                Regex("closing_snippet.*"),
                Regex("feed_tab.*"),
                Regex("feed_section.*"),
                Regex("feed_onboarding_scroll_anchor"),
            ),
        ),
    )
}
