/*
 * Filters lists of app objects by reading lowercase id strings out of each element through
 * reflection and dropping elements whose ids hit a hidden id or an enabled regex rule. The Hooker
 * factories at the end apply this to a hooked method's returned list or to one of its list
 * arguments. Assigning rules or snippetRules recomputes the enabled subsets through
 * XDyn.isEnabled, so refreshActiveRules must be called again whenever enablement changes. Id
 * extractors are built once per runtime class and cached.
 */
package io.github.norvivan.yandexgopatcher

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

object SectionFilter {
    /**
     * groupKey is both the XDyn enablement key and the value returned on a match; patterns are
     * tested with matches, so each must cover a whole lowercase id.
     */
    data class Rule(val groupKey: String, val patterns: List<Regex>)

    /**
     * Enabled subsets of rules and snippetRules, cached so that matching does not query XDyn for
     * every element.
     */
    @Volatile private var enabledRules: List<Rule> = emptyList()
    @Volatile private var enabledSnippetRules: List<Rule> = emptyList()

    /**
     * The setter also recomputes the snippet subset, because refreshActiveRules rebuilds both
     * lists.
     */
    @Volatile
    var rules: List<Rule> = emptyList()
        set(value) { field = value; refreshActiveRules() }

    fun refreshActiveRules() {
        enabledRules = rules.filter { XDyn.isEnabled(it.groupKey) }
        enabledSnippetRules = snippetRules.filter { XDyn.isEnabled(it.groupKey) }
    }

    /**
     * Extracted ids are lowercased and compared exactly, so entries here only match if they are
     * lowercase.
     */
    @Volatile
    var hiddenIds: Set<String> = emptySet()

    /**
     * When false, filterList and both hooks return without extracting any ids.
     */
    val active: Boolean
        get() = enabledRules.isNotEmpty() || hiddenIds.isNotEmpty() || enabledSnippetRules.isNotEmpty()

    private val extractorCache = ConcurrentHashMap<Class<*>, List<(Any) -> String?>>()

    /**
     * Strings and enums yield themselves, and any other object yields the values of its cached
     * extractors. Empty values and values over 160 characters are dropped. For example, an enum
     * constant SEARCH gives {"search"}.
     */
    fun extractIds(obj: Any?): Set<String> {
        if (obj == null) return emptySet()
        when (obj) {
            is String -> return if (obj.isNotEmpty() && obj.length <= 160) {
                setOf(obj.lowercase())
            } else {
                emptySet()
            }
            is Enum<*> -> return setOf(obj.name.lowercase())
        }
        val c = obj.javaClass
        // Boxed values, collections and other JDK or Kotlin classes are never scanned.
        if (c.name.startsWith("java.") || c.name.startsWith("kotlin.")) return emptySet()
        val extractors = extractorCache.computeIfAbsent(c) { buildExtractors(it) }
        if (extractors.isEmpty()) return emptySet()
        val out = LinkedHashSet<String>()
        for (ex in extractors) {
            // A failing extractor loses only its own value; the remaining extractors still run.
            try {
                val v = ex(obj)
                if (!v.isNullOrEmpty() && v.length <= 160) out.add(v.lowercase())
            } catch (_: Throwable) {}
        }
        return out
    }

    // Collects reflective readers for id-like values: known getters, own fields and fields one level down.
    private fun buildExtractors(cls: Class<*>): List<(Any) -> String?> {
        // The order is the listed no-arg String getters, then the name of an enum returned by
        // getSource, then the fields. Duplicate values collapse later in extractIds'
        // LinkedHashSet.
        val res = ArrayList<(Any) -> String?>()
        for (mname in listOf("c", "e", "getId", "getType", "getSectionId")) {
            val m = try {
                cls.methods.firstOrNull { it.name == mname && it.parameterCount == 0 && it.returnType == String::class.java }
            } catch (_: Throwable) { null }
            if (m != null) {
                m.isAccessible = true
                res.add { try { m.invoke(it) as? String } catch (_: Throwable) { null } }
            }
        }
        val srcEnum = try {
            cls.methods.firstOrNull { it.name == "getSource" && it.parameterCount == 0 && Enum::class.java.isAssignableFrom(it.returnType) }
        } catch (_: Throwable) { null }
        if (srcEnum != null) {
            srcEnum.isAccessible = true
            // This reader has no try of its own; an exception from invoke is caught by the loop in
            // extractIds.
            res.add { (srcEnum.invoke(it) as? Enum<*>)?.name }
        }
        try {
            // declaredFields covers only fields declared on this class, so inherited fields are
            // not read.
            for (f in cls.declaredFields) {
                if (Modifier.isStatic(f.modifiers)) continue
                when {
                    f.type == String::class.java -> { f.isAccessible = true; res.add { instance -> f.get(instance) as? String } }
                    Enum::class.java.isAssignableFrom(f.type) -> { f.isAccessible = true; res.add { instance -> (f.get(instance) as? Enum<*>)?.name } }
                    // For a field whose type has a String getServiceName(), the reader calls it on
                    // the field's current value and yields null when the field is null.
                    hasGetServiceName(f.type) -> {
                        f.isAccessible = true
                        val gs = f.type.methods.firstOrNull { it.name == "getServiceName" && it.parameterCount == 0 } ?: continue
                        gs.isAccessible = true
                        res.add { instance -> f.get(instance)?.let { gs.invoke(it) as? String } }
                    }
                    // Other object fields get one level of String and enum fields read through
                    // them; nothing deeper is scanned.
                    !f.type.isPrimitive && !f.type.name.startsWith("java.") && !f.type.name.startsWith("kotlin.") && !f.type.isArray -> {
                        try {
                            for (inner in f.type.declaredFields) {
                                if (Modifier.isStatic(inner.modifiers)) continue
                                when {
                                    inner.type == String::class.java -> { f.isAccessible = true; inner.isAccessible = true; res.add { instance -> f.get(instance)?.let { inner.get(it) as? String } } }
                                    Enum::class.java.isAssignableFrom(inner.type) -> { f.isAccessible = true; inner.isAccessible = true; res.add { instance -> f.get(instance)?.let { (inner.get(it) as? Enum<*>)?.name } } }
                                }
                            }
                        } catch (_: Throwable) {}
                    }
                }
            }
        } catch (_: Throwable) {}
        return res
    }

    private fun hasGetServiceName(t: Class<*>): Boolean =
        try { t.methods.any { it.name == "getServiceName" && it.parameterCount == 0 && it.returnType == String::class.java } } catch (_: Throwable) { false }

    /**
     * Checks run in this order: the "dvizh" exemption, then hidden ids (returning "service:<id>"),
     * then ProtectedUi, then the enabled rules (returning groupKey). For example, ids {"promo_x"}
     * with a rule whose pattern is "promo.*" and whose key is "g1" returns "g1".
     */
    fun matchesAny(obj: Any?): String? {
        val ids = extractIds(obj)
        if (ids.isEmpty()) return null
        // An id containing this substring exempts the element even when it is listed in hiddenIds.
        if (ids.any { it.contains("dvizh") }) return null
        for (id in ids) if (hiddenIds.contains(id)) return "service:$id"
        // ProtectedUi is checked after hidden ids, so it can override regex rules but never
        // hiddenIds.
        if (ProtectedUi.preserves(ids)) return null
        for (rule in enabledRules) for (p in rule.patterns) for (id in ids) if (p.matches(id)) return rule.groupKey
        return null
    }

    fun removes(el: Any?): Boolean {
        val key = matchesAny(el)
        if (key != null) {
            if (XDyn.isDebugEnabled()) {
                // Only the first three ids are logged and reported.
                val ids = extractIds(el).take(3)
                XDyn.log("removed [$key]: ${el?.javaClass?.simpleName} ids=$ids")
                XDyn.report.add("REMOVED [$key]: ${el?.javaClass?.simpleName} $ids")
                XDyn.sendCalls()
            }
            return true
        }
        return false
    }

    /**
     * Works copy-on-write: if nothing matches, the same list instance is returned. For [a,b,c]
     * with b removed, the copy is created at index 1 with a, then c is appended, giving [a,c].
     */
    fun filterList(list: List<*>): List<*> {
        if (!active || list.isEmpty()) return list
        var out: ArrayList<Any?>? = null
        for (i in list.indices) {
            if (removes(list[i])) {
                if (out == null) { out = ArrayList(list.size); for (j in 0 until i) out.add(list[j]) }
            } else out?.add(list[i])
        }
        return out ?: list
    }

    /**
     * Reports each section that has an id containing "search" as layout drift, and only while
     * block_search is enabled.
     */
    fun reportUnfilteredSearch(sections: List<*>) {
        if (!XDyn.isEnabled("block_search")) return
        for (s in sections) {
            val id = extractIds(s).firstOrNull { it.contains("search") } ?: continue
            XDyn.reportLayoutDrift("section:$id")
        }
    }

    @Volatile
    var snippetRules: List<Rule> = emptyList()
        set(value) { field = value; refreshActiveRules() }

    /**
     * Unlike active, this ignores the section rules.
     */
    val snippetActive: Boolean
        get() = hiddenIds.isNotEmpty() || enabledSnippetRules.isNotEmpty()

    /**
     * Uses the same order and exemptions as matchesAny, but tests the snippet rules.
     */
    fun matchesSnippet(obj: Any?): String? {
        val ids = extractIds(obj)
        if (ids.isEmpty()) return null
        if (ids.any { it.contains("dvizh") }) return null
        for (id in ids) if (hiddenIds.contains(id)) return "service:$id"
        if (ProtectedUi.preserves(ids)) return null
        for (rule in enabledSnippetRules) for (p in rule.patterns) for (id in ids) if (p.matches(id)) return rule.groupKey
        return null
    }

    /**
     * Uses the same copy-on-write scheme as filterList. In debug mode it marks the report dirty
     * instead of sending it right away.
     */
    fun filterSnippetList(list: List<*>): List<*> {
        if (list.isEmpty() || !snippetActive) return list
        var out: ArrayList<Any?>? = null
        for (i in list.indices) {
            val key = matchesSnippet(list[i])
            if (key != null) {
                if (out == null) { out = ArrayList(list.size); for (j in 0 until i) out.add(list[j]) }
                if (XDyn.isDebugEnabled()) {
                    XDyn.report.add("REMOVED-SNIPPET [$key]: ${extractIds(list[i]).take(2)}")
                    XDyn.markDirty()
                }
            } else {
                out?.add(list[i])
            }
        }
        return out ?: list
    }

    /**
     * The original method runs first and only its result is filtered; if filtering throws, the
     * unfiltered result is returned.
     */
    fun filterResultHook(): XposedInterface.Hooker = XposedInterface.Hooker { chain ->
        val r = chain.proceed()
        if (!active || r !is List<*>) return@Hooker r
        try {
            val out = filterList(r)
            if (out !== r) out else r
        } catch (e: Throwable) { XDyn.log("filter result skipped: $e"); r }
    }

    /**
     * Filters the argument before the call. Only when elements were removed does the call proceed
     * with a copied argument array holding the filtered list; either way the original runs once.
     */
    fun filterListArgHook(argIndex: Int): XposedInterface.Hooker = XposedInterface.Hooker { chain ->
        if (!active) return@Hooker chain.proceed()
        var args: Array<Any?>? = null
        try {
            val arg = chain.getArg(argIndex) as? List<*>
            if (arg != null) {
                val out = filterList(arg)
                if (out !== arg) {
                    args = chain.args.toTypedArray()
                    args[argIndex] = out
                }
            }
        } catch (e: Throwable) { XDyn.log("filter arg skipped: $e") }
        // The call runs once, outside the try, so an exception of the original reaches the caller.
        if (args != null) chain.proceed(args) else chain.proceed()
    }
}
