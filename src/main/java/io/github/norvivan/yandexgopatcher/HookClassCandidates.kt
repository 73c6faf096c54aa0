/*
 * Loads classes by name through a given loader, optionally filtered by a predicate. expand makes a
 * bare name and its defpackage.-prefixed spelling both candidates. resolveMatching tries those in
 * order and returns the first that loads and matches, and only then scans the indexed names
 * installed earlier.
 */
package io.github.norvivan.yandexgopatcher

/**
 * Resolves class-name candidates. Exact candidates are tried first; indexed names only
 * supplement them and are accepted only when exactly one of them matches.
 */
internal object HookClassCandidates {
    /**
     * Volatile so that a list installed on one thread is seen by resolvers on others; it is
     * replaced whole, never mutated.
     */
    @Volatile private var indexedNames: List<String> = emptyList()

    /** Installs the indexed class names searched after the exact candidates. */
    fun installIndexedNames(names: List<String>) {
        indexedNames = names
    }

    /** Adds each name's spelling with or without the `defpackage.` prefix. */
    fun expand(names: Array<String>): List<String> =
        names.flatMap { candidate ->
            when {
                candidate.startsWith("defpackage.") ->
                    listOf(candidate, candidate.removePrefix("defpackage."))
                // Example: 'a' gives 'a' and 'defpackage.a'; 'defpackage.a' gives itself and 'a';
                // 'x.y' stays as it is. distinct drops repeats across names.
                !candidate.contains('.') -> listOf(candidate, "defpackage.$candidate")
                else -> listOf(candidate)
            }
        }.distinct()

    fun resolve(loader: ClassLoader, names: Array<String>): Match? =
        resolveMatching(loader, names) { true }

    fun resolveMatching(
        loader: ClassLoader,
        names: Array<String>,
        matches: (Class<*>) -> Boolean,
    ): Match? {
        val expanded = expand(names)
        // An indexed name supplements only if it lies in a candidate's package under one of the
        // two allowed prefixes, or if it is bare while some candidate is bare.
        val allowAnyBasePackage = expanded.any { '.' !in it }
        val basePackages = expanded.mapNotNull { candidate ->
            candidate.substringBeforeLast('.', missingDelimiterValue = "")
                .takeIf { it.startsWith("ru.yandex.yandexmaps.") || it.startsWith("com.yandex.mapkit.") }
        }.distinct()
        for (candidate in expanded) {
            matching(loader, matches, candidate)?.let { return it }
        }
        var unique: Match? = null
        for (index in indexedNames) {
            // Already tried in the exact pass.
            if (index in expanded) continue
            val supplements = basePackages.any { pkg -> index.startsWith("$pkg.") } ||
                (allowAnyBasePackage && '.' !in index)
            if (!supplements) continue
            // Several indexed matches are ambiguous, so none of them is used.
            unique = matching(loader, matches, index)?.also {
                if (unique != null) return null
            } ?: unique
        }
        return unique
    }

    data class Match(val name: String, val type: Class<*>)

    /**
     * Loads without initializing the class; a load failure or a throwing predicate counts as no
     * match.
     */
    private fun matching(
        loader: ClassLoader,
        matches: (Class<*>) -> Boolean,
        candidate: String,
    ): Match? =
        runCatching { Class.forName(candidate, false, loader) }.getOrNull()
            ?.takeIf { runCatching { matches(it) }.getOrDefault(false) }
            ?.let { Match(candidate, it) }
}
