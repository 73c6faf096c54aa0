/*
 * Holds fixed ClassQuery definitions that find target classes in the app's dex files by package,
 * method shape, referenced strings or constructor calls, rather than by exact class name. Each
 * query's id is passed into the ClassMatch results that findClasses yields.
 */
package io.github.norvivan.yandexgopatcher

object DexQueries {

    /**
     * Shared class-name prefix. MOBILE_ADS_INITIALIZER appends "4" to it to name the constructor
     * owner it looks for.
     */
    const val MOBILE_ADS_INITIALIZER_STEP = "com.yandex.go.ads.mobile_ads_sdk.MobileAdsInitializer\$initialize\$"

    /**
     * The empty packagePrefix limits the search to classes whose name contains no dot.
     */
    val UNIT = DexFinder.ClassQuery(
        id = "kotlin_unit",
        packagePrefix = "",
        methods = listOf(
            DexFinder.MethodQuery(
                name = "toString",
                paramCount = 0,
                usedStrings = setOf("kotlin.Unit"),
            ),
        ),
    )

    val MOBILE_ADS_INITIALIZER = DexFinder.ClassQuery(
        id = "go_mobile_ads_sdk_initializer",
        packagePrefix = "com.yandex.go.ads.mobile_ads_sdk",
        methods = listOf(
            DexFinder.MethodQuery(
                invokedMethods = setOf(
                    DexFinder.DexMethodCall(
                        declaringClass = "$MOBILE_ADS_INITIALIZER_STEP" + "4",
                        methodName = "<init>",
                    ),
                ),
            ),
        ),
    )

    val RETAIL_PROMO_CAROUSEL = DexFinder.ClassQuery(
        id = "go_retail_products_promo_carousel",
        packagePrefix = "ru.yandex.eats.retail.base_impl.presentation.epoxy.carousel",
        methods = listOf(
            DexFinder.MethodQuery(
                name = "toString",
                returnType = "java.lang.String",
                paramCount = 0,
                usedStrings = setOf("RetailProductsPromoCarouselEpoxyModel(model="),
            ),
        ),
    )

    /**
     * The query gives no method name, so the matched method's real name is stored in ClassMatch
     * under the id "mapResponse".
     */
    val SHORTCUTS_INTERACTOR = DexFinder.ClassQuery(
        id = "go_shortcuts_interactor",
        packagePrefix = "com.yandex.go.shortcuts.impl.interactors",
        methods = listOf(
            DexFinder.MethodQuery(
                id = "mapResponse",
                returnType = "java.util.List",
                paramTypes = listOf(
                    "com.yandex.go.shortcuts.dto.response.ProductsScreenResponse",
                    null,
                ),
            ),
        ),
    )

    /**
     * With usedStrings set, this query also drives the dex-wide string pre-filter, so a dex
     * without this message is skipped before any class is read.
     */
    val MAIN_SCREEN_CACHE = DexFinder.ClassQuery(
        id = "go_main_screen_cache",
        packagePrefix = "com.yandex.go.flex.main_screen.data",
        methods = listOf(
            DexFinder.MethodQuery(
                usedStrings = setOf("Loading document from cache on main thread"),
            ),
        ),
    )

    val FLEX_NETWORK_PARSER = DexFinder.ClassQuery(
        id = "go_flex_network_parser",
        packagePrefix = "flex.core.loader.network",
        methods = listOf(
            DexFinder.MethodQuery(
                returnType = "java.lang.Object",
                paramTypes = listOf("java.util.Map", "java.io.InputStream"),
            ),
        ),
    )
}
