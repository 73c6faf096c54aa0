package io.github.norvivan.yandexgopatcher

/**
 * Yandex Market / Shop — блоки маркетплейса.
 */
class MarketplaceHooks : HookGroup("block_marketplace") {

    /**
     * These patterns are tied to the block_marketplace key. market(_items)? matches both market
     * and market_items.
     */
    override val filterRules = listOf(
        SectionFilter.Rule("block_marketplace", listOf(
            Regex("marketplace(_[a-z0-9_]+)?"),
            Regex("market_viewer(_[a-z0-9_]+)?"),
            Regex("market_recommendation[a-z0-9_]*"),
            Regex("market(_items)?"),
            Regex("shop"),
        )),
    )

    override fun apply(loader: ClassLoader) {
        // Собственных хуков нет: группа задаёт только filterRules.
    }
}
