/*
 * Works out which hooks should still be tried and which packages those hooks cover. A fixed table
 * pairs each hook name with the feature toggle that gates it and with its package names.
 * nextRequest filters that table against the hooks already installed, the hooks already attempted
 * and the toggles that are on, then packs the rows that remain into a Request. Installed and
 * attempted hooks are both excluded, so passing the hooks of an earlier Request back as attempted
 * stops a later call from returning them again.
 */
package io.github.norvivan.yandexgopatcher

internal object MapsFallbackPlan {
    /**
     * Holds the hook names that remain and the packages listed for them, in table order with
     * duplicates removed.
     */
    data class Request(
        val hooks: Set<String>,
        val packages: List<String>,
    )

    /**
     * A scope is kept only if its hook is neither installed nor attempted and its toggle passes
     * enabled. enabled runs once for each scope that got past the first two filters, so a toggle
     * shared by several scopes is checked several times. If every scope is filtered out, both
     * collections come back empty. Example: with nothing installed or attempted and only
     * maps_categories on, the three navigation_rubrics hooks remain, and packages holds their
     * shared package once.
     */
    fun nextRequest(
        installedHooks: Set<String>,
        attemptedHooks: Set<String>,
        enabled: (String) -> Boolean,
    ): Request {
        /**
         * Inside its own initializer this name still points to the table property; below this line
         * it means the filtered list.
         */
        val scopes = scopes
            .filter { it.hook !in installedHooks }
            .filter { it.hook !in attemptedHooks }
            .filter { enabled(it.toggle) }
        /**
         * Hooks become a set. Packages are flattened in table order and then deduplicated, because
         * several rows share entries, such as the navigation_rubrics trio and chat_ai with
         * home_suggests.
         */
        return Request(
            hooks = scopes.map { it.hook }.toSet(),
            packages = scopes.flatMap { it.packages }.distinct(),
        )
    }

    /**
     * One table row. hook is the name that ends up in Request.hooks, toggle is the value passed to
     * enabled, and packages are copied into Request.packages.
     */
    private data class Scope(
        val hook: String,
        val toggle: String,
        val packages: List<String>,
    )

    /**
     * The row order here sets the order of Request.packages. Several rows share a toggle
     * (maps_transit, maps_poi, maps_place_card, maps_plus, maps_categories,
     * maps_home_recommendations), so turning one of those off drops all of its rows at once.
     */
    private val scopes: List<Scope> =
        listOf(
            Scope(
                hook = "transit",
                toggle = "maps_transit",
                packages = listOf(
                    "ru.yandex.yandexmaps.services.mt.transportCard",
                    "ru.yandex.yandexmaps.multiplatform.transport.card.api",
                ),
            ),
            Scope(
                hook = "transit_tabs",
                toggle = "maps_transit",
                packages = listOf(
                    "ru.yandex.yandexmaps.services.mt.tabbar",
                    "ru.yandex.yandexmaps.multiplatform.masstransit.tabbar",
                ),
            ),
            Scope(
                hook = "poi_config",
                toggle = "maps_poi",
                packages = listOf("@obfuscated-advert-poi-config"),
            ),
            Scope(
                hook = "weather",
                toggle = "maps_weather",
                packages = listOf(
                    "ru.yandex.yandexmaps.controls.weather",
                    "ru.yandex.yandexmaps.controlsfluidcontainer.api",
                ),
            ),
            Scope(
                hook = "advert_poi",
                toggle = "maps_poi",
                packages = listOf("ru.yandex.yandexmaps.multiplatform.advert.poi.internal"),
            ),
            Scope(
                hook = "placecard",
                toggle = "maps_place_card",
                packages = listOf("ru.yandex.yandexmaps.placecard.items.advertisement"),
            ),
            Scope(
                hook = "ad_card",
                toggle = "maps_place_card",
                packages = listOf("ru.yandex.yandexmaps.multiplatform.ad.card.impl.banner"),
            ),
            Scope(
                hook = "plus",
                toggle = "maps_plus",
                packages = listOf("ru.yandex.yandexmaps.common.views.plus"),
            ),
            Scope(
                hook = "routes",
                toggle = "maps_routes",
                packages = listOf("ru.yandex.yandexmaps.routes.internal.start"),
            ),
            Scope(
                hook = "history",
                toggle = "maps_history",
                packages = listOf("ru.yandex.yandexmaps.search.api.controller"),
            ),
            Scope(
                hook = "taxi_banner",
                toggle = "maps_taxi",
                packages = listOf("ru.yandex.yandexmaps.multiplatform.taxi.api.ui.maintab"),
            ),
            Scope(
                hook = "notifications",
                toggle = "maps_notifications",
                packages = listOf("ru.yandex.yandexmaps.multiplatform.notifications.internal.network"),
            ),
            Scope(
                hook = "navigation_rubrics",
                toggle = "maps_categories",
                packages = listOf("ru.yandex.yandexmaps.services.navi.service_shutter"),
            ),
            Scope(
                hook = "navigation_rubrics_bdui",
                toggle = "maps_categories",
                packages = listOf("ru.yandex.yandexmaps.services.navi.service_shutter"),
            ),
            Scope(
                hook = "navigation_rubrics_mode",
                toggle = "maps_categories",
                packages = listOf("ru.yandex.yandexmaps.services.navi.service_shutter"),
            ),
            Scope(
                hook = "discovery_ideas",
                toggle = "maps_home_recommendations",
                packages = listOf("ru.yandex.yandexmaps.multiplatform.discovery.shutter"),
            ),
            Scope(
                hook = "profile_experiment",
                toggle = "maps_profile",
                packages = listOf("ru.yandex.yandexmaps.multiplatform.debug.panel.api.experiments"),
            ),
            Scope(
                hook = "chat_ai",
                toggle = "maps_chat_ai",
                packages = listOf(
                    "ru.yandex.yandexmaps.tabnavigation.internal.discovery.shutter.items",
                    "ru.yandex.yandexmaps.suggest.floating",
                ),
            ),
            Scope(
                hook = "home_suggests",
                toggle = "maps_home_recommendations",
                packages = listOf(
                    "ru.yandex.yandexmaps.tabnavigation.internal.discovery.shutter.items",
                    "ru.yandex.yandexmaps.suggest.floating",
                ),
            ),
            Scope(
                hook = "plus_bottom_tab",
                toggle = "maps_plus",
                packages = listOf("ru.yandex.yandexmaps.bottomtabbar.ui"),
            ),
        )
}
