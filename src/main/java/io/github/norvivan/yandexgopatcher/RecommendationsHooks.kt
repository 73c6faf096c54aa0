/*
 * Registers the recommendation section and snippet filters under the block_recommendations group;
 * apply installs no hooks of its own.
 */
package io.github.norvivan.yandexgopatcher

internal class RecommendationsHooks : HookGroup("block_recommendations") {
    override val filterRules = listOf(
        SectionFilter.Rule("block_recommendations", RecommendationRules.sections),
    )

    override val snippetRules = listOf(
        SectionFilter.Rule("block_recommendations", RecommendationRules.snippets),
    )

    override fun apply(loader: ClassLoader) = Unit
}
