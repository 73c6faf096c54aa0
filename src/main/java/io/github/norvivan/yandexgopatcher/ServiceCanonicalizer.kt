/*
 * Maps raw service names to the svc_* keys listed in Prefs.SERVICES and tells real services apart
 * from badges, shimmers, style variants and analytics noise. canonical tries the exact table
 * first, then a prefix match, and otherwise returns the id unchanged. canonicalNames applies it to
 * a collection.
 */
package io.github.norvivan.yandexgopatcher

/**
 * Канонизация serviceName → svc_* и предикат «это сервис».
 * Таблица строится из Prefs.SERVICES.
 */
object ServiceCanonicalizer {

    // Таблица serviceName→каноникал строится из Prefs.SERVICES:
    // попадают id сервиса, ключ тоггла (svc_pharma) и ключ без префикса svc_.
    private val exact: Map<String, String> = buildMap {
        for (s in Prefs.SERVICES) {
            for (id in s.ids) {
                // The first writer wins: when two services share an id, the one earlier in
                // Prefs.SERVICES keeps it.
                if (id !in this) this[id] = s.key
            }
            if (s.key !in this) this[s.key] = s.key
            // For example, svc_pharma also registers pharma.
            val short = s.key.removePrefix("svc_")
            if (short !in this) this[short] = s.key
        }
    }

    private val nonServices = setOf(
        "search", "default", "merge", "shimmer", "placeholder", "skeleton", "empty", "stub",
    )

    private val noiseWords = listOf(
        "click", "action", "visibility", "analytics", "notify", "tap", "shown",
        "type", "condition", "exclude", "search", "cache", "network", "variable",
    )

    private val styleVariant = Regex(""".*_(small|medium|large)(_[a-z]+)*""")

    /** Канонизировать serviceName к svc_*; неизвестное проходит как есть. */
    fun canonical(id: String): String {
        exact[id]?.let { return it }
        for (s in Prefs.SERVICES) {
            // The prefix must be followed by an underscore. For an id p, p_small maps to that
            // service's key, but px does not.
            for (p in s.ids) if (id.startsWith("${p}_")) return s.key
        }
        return id
    }

    /** Это сервис, а не служебный бейдж/шиммер/стиль/шум? */
    fun isServiceId(id: String): Boolean {
        // Only lengths from 3 to 24 are accepted.
        if (id.length !in 3 until 25) return false
        if (!id.all { it in 'a'..'z' || it == '_' }) return false
        if (id in nonServices || id.startsWith("on_")) return false
        // For example, card_medium_dark is rejected as a style variant.
        if (styleVariant.matches(id)) return false
        // This is a substring test, so any id that contains "tap" or "type" is rejected.
        return noiseWords.none { it in id }
    }

    /** Множество каноников для набора сырых сервисов (без "search", с дедупликацией). */
    fun canonicalNames(services: Iterable<String>): Set<String> =
        services.asSequence().filter { it != "search" }.map(::canonical).toSet()
}
