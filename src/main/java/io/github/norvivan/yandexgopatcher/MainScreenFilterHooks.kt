/*
 * Rewrites section lists in documents that the host app's main-screen code returns. apply finds
 * classes by dex query, fallback name or method shape and installs hooks. The shortcuts mapper
 * gets SectionFilter's result hook. The Flex parser and both loaders share one after-result hook
 * that calls filterDocumentResponse. That walk finds list fields whose items carry ids, filters
 * nested lists in field 'e' before the outer list, then filters snippets in field 'c' of each
 * remaining section. Changed lists are written back by reflection. In debug mode, each new id is
 * reported once per process through two shared sets.
 */
package io.github.norvivan.yandexgopatcher

import java.io.InputStream
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

object MainScreenFilterHooks {
    /**
     * Installs the main-screen section filters: the shortcuts mapper, the Flex
     * network parser, the main-screen cache loader and the network loader.
     *
     * The returned document is scanned (up to a few field hops deep) for the
     * first list field whose items carry section ids, and that list is
     * rewritten. Unrecognised shapes pass through untouched.
     */
    fun apply(loader: ClassLoader) {
        // With no rules and no hidden ids, no hooks are installed at all, so debug logging of
        // sections is also skipped.
        if (SectionFilter.rules.isEmpty() && SectionFilter.hiddenIds.isEmpty()) return

        // Shortcuts mapper: ProductsScreenResponse -> List.
        val shortcutsPredicate: (Method) -> Boolean = { m ->
            m.returnType == List::class.java &&
                m.parameterTypes.firstOrNull()?.name == "com.yandex.go.shortcuts.dto.response.ProductsScreenResponse"
        }
        // The first lambda accepts a class only when exactly one method maps a
        // ProductsScreenResponse to a List. The second lambda resolves that same method again and
        // hooks it.
        XDyn.findClassAdaptive(loader, DexQueries.SHORTCUTS_INTERACTOR, arrayOf("com.yandex.go.shortcuts.impl.interactors.x"), { c -> HookMethodSignatures.hasUnique(c, shortcutsPredicate) }, { c ->
            val m = HookMethodSignatures.resolveUnique(c, shortcutsPredicate)
            if (m != null && XDyn.hook(m, SectionFilter.filterResultHook())) {
                XDyn.log("mainscreen: shortcuts mapper hooked (${c.name})")
            }
        })

        // Filters the document returned by each hooked loader/parser.
        val filterDocumentHook = XDyn.afterResult { result ->
            try { filterDocumentResponse(result) } catch (e: Throwable) {
                XDyn.log("document filter skipped: $e")
            }
            result
        }
        val parseInNetworkPredicate: (Method) -> Boolean = { m ->
            m.parameterTypes.size >= 2 &&
                m.parameterTypes[0] == Map::class.java &&
                m.parameterTypes[1] == InputStream::class.java
        }
        // This probe only needs some declared method taking a Map and then an InputStream. Unlike
        // resolveUnique, it also counts abstract and synthetic methods.
        XDyn.findClassAdaptive(loader, DexQueries.FLEX_NETWORK_PARSER, arrayOf("flex.core.loader.network.c"), { clazz -> clazz.declaredMethods.any(parseInNetworkPredicate) }, { cls ->
            XDyn.hookWhere(cls, "parse(Map, InputStream)", filterDocumentHook, parseInNetworkPredicate)
        })

        // Main-screen cache loader.
        XDyn.findClassAdaptive(loader, DexQueries.MAIN_SCREEN_CACHE, arrayOf("com.yandex.go.flex.main_screen.data.a"), { c -> c.declaredMethods.any { HookMethodSignatures.isSuspend(it) } }, { c ->
            // The Any-returning suspend member, resolved by kind rather than name.
            XDyn.hookWhere(c, "load(…, Continuation)", filterDocumentHook) { m ->
                m.returnType == Any::class.java && HookMethodSignatures.isSuspend(m)
            }
        })
        // Main-screen network loader.
        XDyn.findClass(loader, "com.yandex.go.flex.main_screen.data.network.c")?.let { cNet ->
            // The instance Any-returning suspend loader with at least four parameters.
            XDyn.hookWhere(cNet, "load(..., Continuation)", filterDocumentHook) { m ->
                !Modifier.isStatic(m.modifiers) &&
                    m.returnType == Any::class.java &&
                    m.parameterTypes.size >= 4 &&
                    HookMethodSignatures.isSuspend(m)
            }
        }
    }

    /**
     * Every hook thread shares these sets. Concurrent key sets make add atomic, so a true result
     * marks the first sighting of an id.
     */
    private val seenSectionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val seenSnippetIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Recursion stops at depth 1, so only one nested level is reported. sendCalls runs only on the
     * top-level call.
     */
    private fun logSections(sections: List<*>, depth: Int = 0) {
        if (!XDyn.isDebugEnabled()) return
        if (depth == 0) XDyn.sendCalls()
        for (s in sections) {
            if (s == null) continue
            for (id in SectionFilter.extractIds(s)) {
                // distinct: one log per unique section id per process (no spam)
                if (seenSectionIds.add(id)) {
                    XDyn.report.add("SECTION${if (depth > 0) "(nested)" else ""} id=$id class=${s.javaClass.name}")
                }
            }
            // One-level descend into the nested section list in field 'e'.
            if (depth < 1) {
                try {
                    val f = CachedFields.declared(s.javaClass, "e") ?: continue
                    if (List::class.java.isAssignableFrom(f.type)) {
                        (f.get(s) as? List<*>)?.let { logSections(it, depth + 1) }
                    }
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Replaces field 'c' only when SectionFilter returns a different list object; the same
     * reference is treated as unchanged.
     */
    private fun filterSnippets(section: Any) {
        if (!SectionFilter.snippetActive && !XDyn.isDebugEnabled()) return
        try {
            val f = CachedFields.declared(section.javaClass, "c") ?: return
            if (!List::class.java.isAssignableFrom(f.type)) return
            val snippets = f.get(section) as? List<*> ?: return
            if (snippets.isEmpty()) return
            // Log snippet ids seen in this section (debug only; dedup across the run)
            if (XDyn.isDebugEnabled()) {
                for (sn in snippets) {
                    if (sn == null) continue
                    for (id in SectionFilter.extractIds(sn)) {
                        if (seenSnippetIds.add(id)) {
                            XDyn.report.add("SNIPPET id=$id class=${sn.javaClass.name}")
                        }
                    }
                }
            }
            val filtered = SectionFilter.filterSnippetList(snippets)
            if (filtered !== snippets) {
                f.set(section, filtered)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Nested lists are rewritten in place on each section. The same outer list is returned, so the
     * top-level filter then sees sections that are already cleaned.
     */
    private fun filterNested(sections: List<*>): List<*> {
        // Filters the nested list in field 'e' of each top-level section.
        for (s in sections) {
            // one throwing section must not abort processing of the remaining sections
            if (s == null) continue
            try {
                val f = CachedFields.declared(s.javaClass, "e") ?: continue
                if (!List::class.java.isAssignableFrom(f.type)) continue
                val nested = (f.get(s) as? List<*>) ?: continue
                if (nested.isEmpty()) continue
                val filteredNested = SectionFilter.filterList(nested)
                if (filteredNested !== nested) {
                    f.set(s, filteredNested)
                }
            } catch (_: Throwable) {
            }
        }
        return sections
    }

    /**
     * Visits at most three objects: the root, then the value of its first eligible reference
     * field, then that value's first such field. For example, if the root has no section lists but
     * wraps an object that does, that object is handled on the second pass. Every qualifying list
     * field in a holder is processed before the walk stops.
     */
    private fun filterDocumentResponse(document: Any?) {
        if (!SectionFilter.active && !XDyn.isDebugEnabled()) return
        val root = document ?: return
        // Scan the returned document and up to two field hops below it for
        // list fields holding sections.
        var holder: Any = root
        repeat(3) {
            val holderClass: Class<*> = holder.javaClass
            // never descend into / rewrite JDK or Kotlin internals
            if (holderClass.name.startsWith("java.") || holderClass.name.startsWith("kotlin.")) return
            val fields = CachedFields.declaredFields(holderClass)
            var handled = false
            for (f in fields) {
                if (Modifier.isStatic(f.modifiers) || !List::class.java.isAssignableFrom(f.type)) continue
                // The fields may be private, so access checks are turned off before reading; the
                // later f.set depends on this too.
                f.isAccessible = true
                val value = f.get(holder) as? List<*> ?: continue
                if (value.isEmpty()) continue
                // A list is handled only if at least one item yields an id.
                if (value.all { SectionFilter.extractIds(it).isEmpty() }) continue

                // Log sections seen (debug only).
                logSections(value)

                // Filter nested section lists first, then the top-level list.
                val deep = filterNested(value)
                val filtered = SectionFilter.filterList(deep)

                SectionFilter.reportUnfilteredSearch(filtered)

                // Snippet-level filtering in each remaining section.
                for (section in filtered) {
                    if (section == null) continue
                    filterSnippets(section)
                }
                // Only a new list object is written back and logged, for example "12 -> 9". Nested
                // and snippet lists may still have been rewritten in place.
                if (filtered !== value) {
                    f.set(holder, filtered)
                    XDyn.log("flex: sections filtered ${value.size} -> ${filtered.size}")
                }

                handled = true
            }
            // repeat is inline, so each return here leaves filterDocumentResponse entirely, not
            // just the current pass.
            if (handled) return
            // descend one level: first non-static, non-primitive, non-JDK/Kotlin field
            val next = fields.firstOrNull { f ->
                !Modifier.isStatic(f.modifiers) && !f.type.isPrimitive &&
                    !f.type.name.startsWith("java.") && !f.type.name.startsWith("kotlin.")
            } ?: return
            next.isAccessible = true
            // The walk ends on a null value. Only the first eligible field is followed, so
            // sections under later fields are never reached.
            holder = next.get(holder) ?: return
        }
    }
}
