/*
 * Defines the module's settings schema: the preferences file name, the target packages, each
 * storage key and the default value of each switch. The Yandex Go toggles, the Maps toggles and
 * the service switches are each a list of small value records that pair a key with Russian UI
 * text. isUserSetting checks a key against all three lists, a debug key, and `svc_`-prefixed ids
 * that ServiceCanonicalizer accepts. A new switch therefore counts as a user setting only once its
 * key appears in one of these lists.
 */
package io.github.norvivan.yandexgopatcher

/**
 * A singleton object, so the lists below are built once, when the object is first used, and every
 * caller shares them.
 */
object Prefs {
    /** Name of the shared preferences file holding the module settings. */
    const val NAME = "settings"

    /**
     * A compile-time false; unlike Toggle, the Service record carries no default of its own.
     */
    const val SERVICE_DEFAULT: Boolean = false

    /** Target package the module hooks into. */
    const val TARGET = "ru.yandex.taxi"

    /** Package of this module. */
    const val MODULE_PACKAGE = "io.github.norvivan.yandexgopatcher"

    /**
     * These are storage keys for the Yandex Go toggles, and each one is used by exactly one
     * TOGGLES entry, which is how isUserSetting recognises it. Renaming a key string means values
     * already saved under the old key are no longer read.
     */
    const val KEY_ADS = "block_ads"
    const val KEY_SELFPROMO = "block_selfpromo"
    const val KEY_MARKETPLACE = "block_marketplace"
    const val KEY_RECOMMENDATIONS = "block_recommendations"
    const val KEY_BOTTOM_SECTIONS = "block_bottom_sections"
    const val KEY_SEARCH = "block_search"

    /**
     * There are six entries, all defaulting to true. Each one passes its subtitle explicitly,
     * because the Toggle constructor gives that parameter no default.
     */
    val TOGGLES: List<Toggle> = listOf(
        Toggle(KEY_ADS, "Реклама",
            subtitle = "Скрывает рекламу, баннеры и промо",
            default = true),
        Toggle(KEY_SELFPROMO, "Самореклама Яндекса",
            subtitle = "Скрывает саморекламу Яндекса",
            default = true),
        Toggle(KEY_MARKETPLACE, "Маркетплейс",
            subtitle = "Скрывает маркетплейс и товары Маркета",
            default = true),
        Toggle(KEY_RECOMMENDATIONS, "Рекомендации",
            subtitle = "Скрывает рекомендации и истории",
            default = true),
        Toggle(KEY_BOTTOM_SECTIONS, "Разделы под сервисами",
            subtitle = "Скрывает разделы под сервисами",
            default = true),
        Toggle(KEY_SEARCH, "Поиск на главном экране",
            subtitle = "Скрывает поиск на главном экране",
            default = true),
    )

    /** Package of Yandex Maps, configured separately from Yandex Go. */
    const val MAPS_TARGET = "ru.yandex.yandexmaps"

    /** Sponsored map marks and POIs. */
    const val MAPS_POI = "maps_poi"
    /** Sponsored blocks inside the place card. */
    const val MAPS_PLACE_CARD = "maps_place_card"
    /** Native weather widget. */
    const val MAPS_WEATHER = "maps_weather"
    /** Maps settings keys that have a rule behind them. */
    val MAPS_IMPLEMENTED: Set<String> = setOf(
        MAPS_POI, MAPS_PLACE_CARD, MAPS_WEATHER, MAPS_PLUS, MAPS_ROUTES, MAPS_TRANSIT, MAPS_PROFILE,
        MAPS_HISTORY, MAPS_CATEGORIES, MAPS_NOTIFICATIONS, MAPS_IDEAS, MAPS_CHAT_AI, MAPS_TAXI
    )

    /**
     * These keys are declared below MAPS_IMPLEMENTED, which already uses them. Because they are
     * const, each reference is inlined as a literal at compile time, so the set never sees an
     * uninitialised value.
     */
    const val MAPS_ROUTES = "maps_routes"
    const val MAPS_TRANSIT = "maps_transit"
    const val MAPS_PROFILE = "maps_profile"
    const val MAPS_HISTORY = "maps_history"
    const val MAPS_CATEGORIES = "maps_categories"
    const val MAPS_NOTIFICATIONS = "maps_notifications"
    /**
     * The stored key string differs in wording from the constant name, so lookups must go through
     * the constant rather than a guessed string.
     */
    const val MAPS_IDEAS = "maps_home_recommendations"
    const val MAPS_CHAT_AI = "maps_chat_ai"
    const val MAPS_PLUS = "maps_plus"
    const val MAPS_TAXI = "maps_taxi"

    /**
     * There are 13 entries, the same 13 keys as MAPS_IMPLEMENTED, but in a different order from
     * the declarations above. Only MAPS_POI, MAPS_IDEAS and MAPS_CHAT_AI default to true; the
     * other ten default to false.
     */
    val MAPS_TOGGLES: List<Toggle> = listOf(
        Toggle(MAPS_POI, "Рекламные метки",
            subtitle = "Скрывает рекламные кружки и рекламные POI. Обычные магазины, кафе и другие метки карты сохраняются. Перезапустите Карты.",
            default = true),
        Toggle(MAPS_PLACE_CARD, "Карточка организации",
            subtitle = "Фильтрация рекламных разделов карточки",
            default = false),
        Toggle(MAPS_HISTORY, "История поиска",
            subtitle = "Показывает полный список истории под категориями; сохранённые запросы не удаляются",
            default = false),
        Toggle(MAPS_ROUTES, "Маршруты",
            subtitle = "Скрывает историю последних направлений в начале построения маршрута. Закладки не затрагиваются.",
            default = false),
        Toggle(MAPS_CATEGORIES, "Категории",
            subtitle = "Скрывает всю сетку рубрик навигационной шторки, включая обычные категории. Категории организаций не затрагиваются.",
            default = false),
        Toggle(MAPS_PROFILE, "Профиль",
            subtitle = "Отключает эксперимент нового WebView-профиля; старый интерфейс сохраняет настройки и авторизацию",
            default = false),
        Toggle(MAPS_WEATHER, "Погода",
            subtitle = "Скрывает виджет погоды",
            default = false),
        Toggle(MAPS_TRANSIT, "Транспортная карта",
            subtitle = "Скрывает панель «Тройки» в старом интерфейсе и только вкладку «Тройка» в новой транспортной панели; метро и обычный транспорт сохраняются. Доступность зависит от города.",
            default = false),
        Toggle(MAPS_NOTIFICATIONS, "Промо-уведомления",
            subtitle = "Скрывает только купонные уведомления (COUPONS). Экстренные сообщения и обычные уведомления сохраняются.",
            default = false),
        Toggle(MAPS_IDEAS, "Куда пойти / подборки",
            subtitle = "Убирает быстрые рекомендации под поиском и ленту Discovery. Поиск, магазины и метки сохраняются. Перезапустите Карты.",
            default = true),
        Toggle(MAPS_CHAT_AI, "Спросить AI",
            subtitle = "Убирает чат AI из поисковой шапки и быстрых кнопок под поиском. Голосовой поиск сохраняется. Перезапустите Карты.",
            default = true),
        Toggle(MAPS_PLUS, "Яндекс Плюс",
            subtitle = "Скрывает бейджи баллов и вкладку «Свои Плюсы» в нижней панели Карт. Подписка и оплата не блокируются.",
            default = false),
        Toggle(MAPS_TAXI, "Такси",
            subtitle = "Скрывает рекламный контейнер карточки Такси",
            default = false),
    )

    /**
     * Here default falls back to true when omitted. subtitle may be null but has no default, so
     * every call must name it. As a data class, two Toggles with equal fields compare equal.
     */
    data class Toggle(val key: String, val title: String, val subtitle: String?, val default: Boolean = true)

    /** A service switch: its settings key, display title and the service ids it covers. */
    data class Service(val key: String, val title: String, val ids: List<String>)

    /**
     * There are 22 switches, each key starting with `svc_`. The ids list groups aliases under one
     * switch, so "grocery" and "lavka" both belong to svc_grocery. In isUserSetting, "svc_grocery"
     * matches a Service key directly, while "svc_lavka" matches no key and falls through to
     * ServiceCanonicalizer.isServiceId("lavka"). removePrefix strips only one prefix, so
     * "svc_svc_x" is checked as "svc_x".
     */
    val SERVICES: List<Service> = listOf(
        Service("svc_taxi", "Такси", listOf("taxi", "taxi_superapp")),
        Service("svc_delivery", "Доставка", listOf("delivery", "delivery_dashboard", "delivery_dashboard_shortcut", "delivery_dashboard_grid")),
        Service("svc_envoy", "Помощник", listOf("delivery_envoy", "envoy")),
        Service("svc_grocery", "Лавка", listOf("grocery", "lavka")),
        Service("svc_eats", "Еда", listOf("eats", "restaurants")),
        Service("svc_drive", "Драйв", listOf("drive")),
        Service("svc_scooters", "Самокаты", listOf("scooters", "scooter")),
        Service("svc_masstransit", "Транспорт", listOf("masstransit")),
        Service("svc_market", "Маркет", listOf("market", "market_viewer", "marketplace")),
        Service("svc_pharmacy", "Аптека", listOf("pharmacy", "pharma")),
        Service("svc_chargers", "Зарядки", listOf("chargers")),
        Service("svc_city", "Город", listOf("city")),
        Service("svc_afisha", "Афиша", listOf("afisha")),
        Service("svc_travel", "Путешествия", listOf("travel")),
        Service("svc_home_services", "Услуги", listOf("home_services")),
        Service("svc_insurance", "Страховка", listOf("insurance")),
        Service("svc_flowers", "Цветы", listOf("flowers")),
        Service("svc_car_tech", "Авто/заправки", listOf("car_tech")),
        Service("svc_intercity", "Межгород", listOf("intercity")),
        Service("svc_cargo", "Грузовой", listOf("cargo")),
        Service("svc_rental", "Прокат", listOf("rental")),
        Service("svc_shops", "Магазины", listOf("shops", "shop")),
    )

    /**
     * Whether [key] is a user-facing setting: `debug_mode`, any toggle or service key,
     * or an `svc_`-prefixed known service id.
     */
    fun isUserSetting(key: String): Boolean =
        key == "debug_mode" ||
            TOGGLES.any { it.key == key } ||
            MAPS_TOGGLES.any { it.key == key } ||
            SERVICES.any { it.key == key } ||
            (key.startsWith("svc_") && ServiceCanonicalizer.isServiceId(key.removePrefix("svc_")))
}
