/*
 * Installs method hooks through the libxposed interface and keeps a diagnostic record of how each
 * class lookup and hook install went. The lookup helpers resolve classes or methods, send every
 * install through hook(), and update shared atomic counters, capped name sets and the report
 * buffer. One daemon scheduled executor serializes all provider traffic. initializeAsync loads
 * settings and registers an observer, and the delayed tasks call publish() to push counters,
 * report lines and dumps through ContentResolver.call on StatusProvider.URI, with the dirty flag
 * and per-task queue flags merging bursts of requests. The volatile settings map is replaced whole
 * on each reload and gates debug recording, per-group interception and section hiding in
 * SectionFilter.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.LinkedList
import java.util.LinkedHashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object XDyn {

    /**
     * Must be assigned before hook() or log() is used; an unassigned property throws inside their
     * try blocks, so hook() counts a failed hook and log() stays silent.
     */
    lateinit var xposed: XposedInterface

    /**
     * Bounded FIFO of diagnostic lines, with every access synchronized on the buffer. When debug
     * mode is off, add drops the line and returns false. At the cap the oldest line is evicted, so
     * the 501st add removes the first line.
     */
    class ReportBuffer {

        private val list = LinkedList<String>()

        private val maxItems = 500

        @Synchronized fun add(line: String): Boolean {
            if (!isDebugEnabled()) return false
            if (list.size >= maxItems) list.removeFirst()
            list.add(line)
            // Only marks the state dirty and does not schedule a publish itself; the line goes out
            // with the next publish that some other call triggers.
            dirty.set(true)
            return true
        }

        /**
         * Copies under the lock so publish() can iterate without holding the buffer.
         */
        @Synchronized fun toList(): List<String> = ArrayList(list)

        @Synchronized fun clear() = list.clear()

        operator fun plusAssign(line: String) { add(line) }

        @get:Synchronized val size: Int get() = list.size

        @get:Synchronized val isEmpty: Boolean get() = list.isEmpty()

    }

    private const val TAG = "YandexGOPatcher"

    /**
     * Stays null until initializeAsync runs; until then saveDump, publish, startPublisher and the
     * no-argument reloadSettings do nothing.
     */
    @Volatile var appContext: Context? = null

    /**
     * Set by resolveUnit, possibly later from the DEX scan thread; while it is null, RETURN_UNIT
     * lets the original method run.
     */
    @Volatile private var unitValue: Any? = null

    /**
     * A missing key counts as off, so debug recording stays disabled until settings load with
     * debug_mode true.
     */
    fun isDebugEnabled(): Boolean = settings["debug_mode"] == true

    @get:JvmName("debugEnabled") val isDebugEnabled: Boolean get() = isDebugEnabled()

    val report = ReportBuffer()

    /**
     * Invocation count per methodKey, filled by hit() only in debug mode; merge keeps each
     * increment atomic per key.
     */
    val callCounts = ConcurrentHashMap<String, Int>()

    private val matchedClasses = AtomicInteger()

    private val missingClasses = AtomicInteger()

    private val registeredHooks = AtomicInteger()

    /**
     * When set, hook() records "group|key" into mapsHookSignatures, and publish() sends
     * hookGeneration, plus up to 128 sorted signatures in debug mode.
     */
    private val mapsHookAuditEnabled = AtomicBoolean()

    private val mapsHookSignatures = ConcurrentHashMap.newKeySet<String>()

    private val mapsHookGeneration = AtomicInteger()

    private val failedHooks = AtomicInteger()

    /**
     * First-seen order, duplicates ignored, capped at 32 by recordMissing; guarded by
     * synchronizing on the set itself.
     */
    private val missingNames = LinkedHashSet<String>()

    /**
     * Non-null only while reportClassLookups runs on this thread; it redirects class misses away
     * from the global counters.
     */
    private val currentClassMisses = ThreadLocal<MutableSet<String>?>()

    /**
     * Holds the latest misses of each scope. A rerun of the same scope replaces its entry, and the
     * entry is removed when the rerun misses nothing.
     */
    private val classMissesByScope = LinkedHashMap<String, Set<String>>()

    private val missingMethods = AtomicInteger()

    private val incompatibleReplacements = AtomicInteger()

    private val incompatibleNames = LinkedHashSet<String>()

    /**
     * reportLayoutDrift stops adding names once 16 are held; publish() sends them sorted.
     */
    private val layoutDrift = ConcurrentHashMap.newKeySet<String>()

    /**
     * Sent as a savedump call on every publish while debug is on, and cleared when debug turns
     * off.
     */
    @Volatile var gridDump: String? = null

    private const val MAX_DEBUG_DUMP_CHARS = 250_000

    /**
     * Always replaced with a new map rather than mutated, so readers of the volatile reference see
     * one consistent snapshot.
     */
    @Volatile var settings: Map<String, Boolean> = emptyMap()

    @Volatile var settingsLoaded = false

    internal fun registeredHookCount(): Int = registeredHooks.get()

    /**
     * The generation is stored before the flag is raised, so a publish that sees the flag set also
     * reads this generation.
     */
    fun enableMapsHookAudit(generation: Int) {
        mapsHookGeneration.set(generation)
        mapsHookAuditEnabled.set(true)
    }

    /**
     * Marks the state dirty without scheduling a publish.
     */
    private fun recordMissing(name: String) {
        synchronized(missingNames) {
            if (missingNames.size < 32) missingNames += name
        }
        dirty.set(true)
    }

    /**
     * Runs block with a fresh miss set for this thread and restores the outer set afterwards, so
     * calls can nest. The scope entry is updated only when block returns normally; if it throws,
     * the old entry stays and the exception propagates. Example: a first run of scope "x" misses A
     * and B; a rerun that finds both removes "x", and publish's missingClasses drops by 2.
     */
    internal fun reportClassLookups(scope: String, block: () -> Unit) {
        val previous = currentClassMisses.get()
        val current = LinkedHashSet<String>()
        currentClassMisses.set(current)
        try {
            block()
            synchronized(classMissesByScope) {
                if (current.isEmpty()) classMissesByScope.remove(scope)
                else classMissesByScope[scope] = current
            }
            dirty.set(true)
        } finally {
            // remove() rather than set(null), so no thread-local entry is left on the thread.
            if (previous == null) currentClassMisses.remove()
            else currentClassMisses.set(previous)
        }
    }

    /**
     * Flattened in scope insertion order. A name missed in two scopes appears twice; publish()
     * counts both copies in missingClasses but drops the duplicate from missingNames.
     */
    internal fun scopedClassMisses(): List<String> =
        synchronized(classMissesByScope) { classMissesByScope.values.flatten() }

    /**
     * Inside a scope, a miss is neither added to missingClasses nor to missingNames; it is
     * reported only through classMissesByScope.
     */
    private fun recordMissingClass(name: String) {
        val scoped = currentClassMisses.get()
        if (scoped != null) {
            scoped += name
            return
        }
        missingClasses.incrementAndGet()
        recordMissing(name)
    }

    internal fun layoutDriftNames(): Set<String> = layoutDrift.toSet()

    /**
     * Each distinct name is reported once. requestReport schedules a publish even when debug is
     * off, in which case report.add drops the line but the name still goes out in layoutDrift.
     */
    fun reportLayoutDrift(name: String) {
        if (layoutDrift.size < 16 && layoutDrift.add(name)) {
            report.add("DRIFT layout: $name")
            requestReport()
        }
    }

    /**
     * Silent unless debug is on; any failure while logging, including an unassigned xposed, is
     * swallowed.
     */
    fun log(msg: String) {
        if (!isDebugEnabled()) return
        try {
            xposed.log(Log.INFO, TAG, msg)
        } catch (_: Throwable) {
        }
    }

    /**
     * A null group is always enabled, and an unknown key defaults to enabled, so only an explicit
     * false disables. With settings {"a" to false}, isEnabled("a") is false and isEnabled("b") is
     * true.
     */
    fun isEnabled(group: String?): Boolean {
        return group == null || (settings[group] ?: true)
    }

    /**
     * Read by hook() and findClassAdaptive when a hook is installed, so each hook keeps the group
     * that was current at that moment.
     */
    private val installationGroup = ThreadLocal<String?>()

    fun withGroup(group: String, block: () -> Unit) {
        val previous = installationGroup.get()
        installationGroup.set(group)
        try {
            block()
        } finally {
            if (previous == null) installationGroup.remove()
            else installationGroup.set(previous)
        }
    }

    /**
     * Runs on every intercepted call. In debug mode it counts the call under its method key and
     * schedules a publish.
     */
    fun hit(key: String) {
        if (!isDebugEnabled()) return
        callCounts.merge(key, 1) { a, b -> a + b }
        markDirty()
    }

    fun markDirty() {
        if (!isDebugEnabled()) return
        requestReport()
    }

    /**
     * Unlike markDirty, this does not check debug mode.
     */
    internal fun requestReport() {
        dirty.set(true)
        schedulePublish()
    }

    /**
     * Schedules a publish without setting dirty, so the task only publishes if something else has
     * already marked the state dirty.
     */
    fun sendCalls() {
        if (!isDebugEnabled()) return
        schedulePublish()
    }

    /**
     * Does nothing until startPublisher has run. publishQueued merges all requests made within the
     * 2-second delay into one task. The flag is cleared before dirty is checked, so a request that
     * arrives during the publish queues another task.
     */
    private fun schedulePublish() {
        if (!publisherStarted.get() || !publishQueued.compareAndSet(false, true)) return
        publisher.schedule(Runnable {
            publishQueued.set(false)
            if (dirty.getAndSet(false)) publish()
        }, 2, TimeUnit.SECONDS)
    }

    /**
     * Triggered by the settings observer. Changes within 200 ms are merged into one reload,
     * followed by a publish if anything is dirty and then the settings-ready callback.
     */
    private fun scheduleSettingsRefresh() {
        if (!publisherStarted.get() || !refreshQueued.compareAndSet(false, true)) return
        publisher.schedule(Runnable {
            refreshQueued.set(false)
            reloadSettings()
            if (dirty.getAndSet(false)) publish()
            appContext?.let { onSettingsRefreshed?.invoke(it) }
        }, 200, TimeUnit.MILLISECONDS)
    }

    /**
     * Dumps over 250,000 characters are dropped with a report line. Only the latest dump is kept:
     * a second call before the 500 ms task runs overwrites the first.
     */
    fun saveDump(key: String, json: String) {
        if (!isDebugEnabled() || appContext == null) return
        if (json.length > MAX_DEBUG_DUMP_CHARS) {
            report.add("SKIP dump: too large (${json.length} chars)")
            markDirty()
            return
        }
        pendingDump.set(key to json)
        if (dumpQueued.compareAndSet(false, true)) {
            publisher.schedule(Runnable {
                try {
                    // getAndSet claims the dump, so a dump is never sent twice.
                    val job = pendingDump.getAndSet(null) ?: return@Runnable
                    if (isDebugEnabled()) {
                        appContext?.contentResolver?.call(
                            StatusProvider.URI,
                            "savedump",
                            null,
                            Bundle().apply { putString("key", job.first); putString("dump", job.second) },
                        )
                    }
                } catch (_: Throwable) {
                } finally {
                    // Clears the queue flag first; if a new dump arrived after the claim,
                    // scheduleDumpFlush re-enters saveDump to queue another task.
                    dumpQueued.set(false)
                    if (pendingDump.get() != null && isDebugEnabled()) scheduleDumpFlush()
                }
            }, 500, TimeUnit.MILLISECONDS)
        }
    }

    private fun scheduleDumpFlush() {
        // Acts only when no task is queued; it takes the pending dump and passes it back through
        // saveDump, which stores it again and schedules a task.
        if (!dumpQueued.get()) pendingDump.getAndSet(null)?.let { saveDump(it.first, it.second) }
    }

    /**
     * Single thread, so publishes, settings reloads and dump saves never overlap; as a daemon it
     * does not keep the process alive.
     */
    private val publisher: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { command ->
        Thread(command, "YandexGOPatcher-report").apply { isDaemon = true }
    }

    private val publisherStarted = AtomicBoolean()

    private val refreshQueued = AtomicBoolean()

    private val publishQueued = AtomicBoolean()

    private val pendingDump = AtomicReference<Pair<String, String>?>(null)

    private val dumpQueued = AtomicBoolean()

    /**
     * Written and read only on the publisher thread: set in initializeAsync and called from the
     * refresh task.
     */
    private var onSettingsRefreshed: ((Context) -> Unit)? = null

    /**
     * A null Handler means onChange arrives on a binder thread; it only schedules work on the
     * publisher.
     */
    private val settingsObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) = scheduleSettingsRefresh()
    }

    /**
     * The context is stored on the caller's thread so that startPublisher sees it. On the executor
     * the order is: keep the callback, register the observer, load settings, clear dirty, and
     * publish everything once. Clearing dirty before that publish is safe because the publish
     * sends the full state anyway.
     */
    fun initializeAsync(ctx: Context, onSettingsReady: (Context) -> Unit) {
        appContext = ctx
        publisher.execute {
            onSettingsRefreshed = onSettingsReady
            startPublisher()
            reloadSettings()
            dirty.set(false)
            publish()
            onSettingsReady(ctx)
        }
    }

    /**
     * Runs at most once and needs appContext. If observer registration fails, the publisher still
     * counts as started: scheduled publishes work, but settings changes go unnoticed.
     */
    fun startPublisher() {
        val context = appContext
        if (context == null || !publisherStarted.compareAndSet(false, true)) return
        try {
            context.contentResolver.registerContentObserver(StatusProvider.URI, false, settingsObserver)
        } catch (t: Throwable) {
            log("settings observer unavailable: ${t.javaClass.simpleName}")
        }
    }

    private fun reloadSettings() {
        appContext?.let { reloadSettings(it) }
    }

    /**
     * Keeps the current settings if the provider returns null, reports settings_available as
     * false, or throws. Toggles use their own defaults, listed services default to false (shown),
     * and any extra svc_ keys are added as well.
     */
    fun reloadSettings(ctx: Context) {
        try {
            val out = ctx.contentResolver.call(StatusProvider.URI, "settings", null, null)
                ?: return
            if (!out.getBoolean("settings_available", false)) return
            val map = HashMap<String, Boolean>()
            for (toggle in Prefs.TOGGLES) {
                map[toggle.key] = out.getBoolean(toggle.key, toggle.default)
            }
            for (toggle in Prefs.MAPS_TOGGLES) {
                map[toggle.key] = out.getBoolean(toggle.key, toggle.default)
            }
            for (service in Prefs.SERVICES) {
                map[service.key] = out.getBoolean(service.key, false)
            }
            val debug = out.getBoolean("debug_mode", false)
            map["debug_mode"] = debug
            // Services discovered at runtime arrive as extra svc_* keys.
            for (key in out.keySet()) {
                if (key.startsWith("svc_") && !map.containsKey(key)) {
                    map[key] = out.getBoolean(key, false)
                }
            }
            // Both values come from the old map, before it is replaced.
            val changed = settings != map
            val wasDebug = isDebugEnabled()
            settings = map
            // When debug goes from on to off, buffers are emptied and dirty is set, so the next
            // publish sends empty calls, no lines and no grid dump.
            if (!debug && wasDebug) {
                report.clear()
                callCounts.clear()
                gridDump = null
                pendingDump.set(null)
                dirty.set(true)
            }
            // The first load always applies section settings, even though settings is never
            // compared here. It only marks dirty without scheduling, because initializeAsync
            // publishes right afterwards.
            if (!settingsLoaded) {
                settingsLoaded = true
                report.add("INFO settings loaded: ${map.filterNot { it.value }.keys.ifEmpty { listOf("all_on") }}")
                applySectionSettings()
                dirty.set(true)
            } else if (changed) {
                // A later change reapplies the sections; markDirty schedules a publish only in
                // debug mode.
                applySectionSettings()
                markDirty()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * For these two services either of the two keys hides them.
     */
    fun isServiceHidden(key: String): Boolean = when (key) {
        "svc_pharmacy" -> settings["svc_pharmacy"] == true || settings["svc_pharma"] == true
        "svc_envoy" -> settings["svc_envoy"] == true || settings["svc_delivery_envoy"] == true
        else -> settings[key] == true
    }

    /**
     * Combines the ids of hidden listed services with svc_ keys set to true that match no listed
     * service by key or id. Example: svc_foo=true with no service keyed svc_foo or owning id "foo"
     * hides "foo". hiddenIds is assigned before refreshActiveRules so the rules use the new set.
     */
    fun applySectionSettings() {
        val hardcoded = Prefs.SERVICES.filter { isServiceHidden(it.key) }.flatMap { it.ids }
        val discovered = settings.keys
            .filter { it.startsWith("svc_") && settings[it] == true }
            .filterNot { key ->
                key.removePrefix("svc_").let { id ->
                    Prefs.SERVICES.any { it.key == key || id in it.ids }
                }
            }
            .map { it.removePrefix("svc_") }
        SectionFilter.hiddenIds = (hardcoded + discovered).toSet()
        SectionFilter.refreshActiveRules()
    }

    /**
     * Sends one "report" call, then the grid dump in debug mode, then the services list if it is
     * non-empty. All errors are swallowed, and callers clear dirty beforehand, so a failed publish
     * is not retried until something marks dirty again.
     */
    fun publish() {
        val context = appContext ?: return
        try {
            val uri = StatusProvider.URI
            val debug = isDebugEnabled()
            val meta = Bundle().apply {
                putString("session", session)
                putInt("moduleVersion", BuildConfig.VERSION_CODE)
                putBoolean("settingsLoaded", settingsLoaded)
                putStringArrayList(
                    "calls",
                    if (!debug) arrayListOf()
                    else ArrayList(callCounts.entries.map { "CALL ${it.key} x${it.value}" }.sorted()),
                )
                if (debug) putStringArrayList("lines", ArrayList(buildList {
                    add("session=$session")
                    add("settings=${if (settingsLoaded) "loaded" else "defaults"}")
                    addAll(report.toList())
                }))
                // targetVersion is left out if the package lookup fails.
                runCatching {
                    val info = context.packageManager.getPackageInfo(context.packageName, 0)
                    // longVersionCode exists only from API 28; older releases use the int
                    // versionCode.
                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                    putString("targetVersion", versionCode.toString())
                }
                if (debug && mapsHookAuditEnabled.get()) {
                    putStringArrayList(
                        "hookSignatures",
                        ArrayList(mapsHookSignatures.sorted().take(128)),
                    )
                }
                if (mapsHookAuditEnabled.get()) {
                    putInt("hookGeneration", mapsHookGeneration.get())
                }
                putInt("matchedClasses", matchedClasses.get())
                val scopedClassMisses = scopedClassMisses()
                // Global misses plus scoped misses, counting scoped duplicates.
                putInt("missingClasses", missingClasses.get() + scopedClassMisses.size)
                putInt("missingMethods", missingMethods.get())
                putInt("registeredHooks", registeredHooks.get())
                putInt("failedHooks", failedHooks.get())
                putInt("skippedIncompatible", incompatibleReplacements.get())
                val incompatible = synchronized(incompatibleNames) { incompatibleNames.toList() }
                putStringArrayList("incompatibleNames", ArrayList(incompatible))
                val misses = synchronized(missingNames) { missingNames.toList() }
                // Global and scoped names are merged, duplicates removed, and the list capped at
                // 32.
                putStringArrayList("missingNames", ArrayList((misses + scopedClassMisses).distinct().take(32)))
                putStringArrayList("layoutDrift", ArrayList(layoutDrift.sorted()))
            }
            context.contentResolver.call(uri, "report", null, meta)
            if (debug) gridDump?.let {
                context.contentResolver.call(
                    uri,
                    "savedump",
                    null,
                    Bundle().apply { putString("dump", it) },
                )
            }
            // Sent on every publish while non-empty, joined with commas.
            if (discoveredServices.isNotEmpty()) {
                context.contentResolver.call(
                    uri,
                    "saveservices",
                    null,
                    Bundle().apply {
                        putString("list", discoveredServices.joinToString(","))
                    },
                )
            }
        } catch (_: Throwable) {
        }
    }

    // JVM/DEX type descriptor of a class, e.g. "I" or "Ljava/lang/String;".
    private fun dexType(c: Class<*>): String = when {
        // Class.getName already gives arrays in descriptor form, so only dots change:
        // "[Ljava.lang.String;" becomes "[Ljava/lang/String;".
        c.isArray -> c.name.replace('.', '/')
        !c.isPrimitive -> "L${c.name.replace('.', '/')};"
        c == Void.TYPE -> "V"
        c == Boolean::class.javaPrimitiveType -> "Z"
        c == Byte::class.javaPrimitiveType -> "B"
        c == Char::class.javaPrimitiveType -> "C"
        c == Short::class.javaPrimitiveType -> "S"
        c == Int::class.javaPrimitiveType -> "I"
        c == Long::class.javaPrimitiveType -> "J"
        c == Float::class.javaPrimitiveType -> "F"
        c == Double::class.javaPrimitiveType -> "D"
        else -> "?"
    }

    /**
     * Constructors get return type V. Example: int foo(String, long) gives
     * "(Ljava/lang/String;J)I".
     */
    fun descriptor(e: Executable): String {
        val ret = if (e is Method) dexType(e.returnType) else "V"
        return "(${e.parameterTypes.joinToString("") { dexType(it) }})$ret"
    }

    /**
     * Example: a constructor B(int) in package a gives "a.B#<init>(I)V". This is the key for call
     * counts, hook ids and report lines.
     */
    fun methodKey(e: Executable): String = "${e.declaringClass.name}#${
        (if (e is Constructor<*>) "<init>" else e.name)
    }${descriptor(e)}"

    /**
     * On a miss the candidates are recorded joined as "A | B". Inside a reportClassLookups scope
     * they go only to that scope.
     */
    fun findClass(loader: ClassLoader, vararg names: String): Class<*>? {
        val cls = HookClassCandidates.resolve(loader, arrayOf(*names))
        if (cls != null) {
            matchedClasses.incrementAndGet()
            report.add("OK class: ${cls.name}")
            dirty.set(true)
            return cls.type
        } else {
            recordMissingClass(names.joinToString(" | "))
            report.add("MISS class: ${names.joinToString()}")
            return null
        }
    }

    /**
     * Same as findClass, but a candidate must also satisfy shape.
     */
    fun findClassMatching(loader: ClassLoader, names: Array<String>, shape: (Class<*>) -> Boolean): Class<*>? {
        val cls = HookClassCandidates.resolveMatching(loader, names, shape)
        if (cls != null) {
            matchedClasses.incrementAndGet()
            report.add("OK class signature: ${cls.name}")
            dirty.set(true)
            return cls.type
        }
        recordMissingClass(names.joinToString(" | "))
        report.add("MISS class signature: ${names.joinToString()}")
        return null
    }

    @JvmName("findClassMatchingNames")
    fun findClassMatching(loader: ClassLoader, vararg names: String, predicate: (Class<*>) -> Boolean): Class<*>? =
        findClassMatching(loader, arrayOf(*names), predicate)

    /**
     * Captures the installation group at deferral time, so onResolved later runs under the same
     * group.
     */
    private data class PendingAdaptiveHook(
        val classQuery: DexFinder.ClassQuery,
        val group: String?,
        val signature: (Class<*>) -> Boolean,
        val onResolved: (Class<*>) -> Unit,
    )

    private val pendingAdaptiveHooks = ConcurrentLinkedQueue<PendingAdaptiveHook>()

    private val adaptiveRetryStarted = AtomicBoolean()

    /**
     * If an alias matches, onResolved runs at once on this thread and the class is returned.
     * Otherwise, if DexFinder can discover the class, the request is queued and null is returned,
     * though onResolved may still run later on the scan thread; callers must handle both. If
     * discovery is impossible, the miss is counted right away.
     */
    fun findClassAdaptive(
        loader: ClassLoader,
        query: DexFinder.ClassQuery,
        fallbackAliases: Array<String>,
        signature: (Class<*>) -> Boolean = { true },
        onResolved: (Class<*>) -> Unit,
    ): Class<*>? {
        val exact = HookClassCandidates.resolveMatching(loader, fallbackAliases, signature)
        if (exact != null) {
            matchedClasses.incrementAndGet()
            report.add("OK class alias: ${exact.name} (${query.id})")
            onResolved(exact.type)
            return exact.type
        }
        // Deferred until the DEX scan in retryMissingFromDex.
        if (with(DexFinder) { query.canDiscoverClass() }) {
            pendingAdaptiveHooks += PendingAdaptiveHook(query, installationGroup.get(), signature, onResolved)
        } else {
            missingClasses.incrementAndGet()
            recordMissing(query.id)
            report.add("MISS class alias: ${query.id}")
        }
        return null
    }

    /**
     * The scan runs at most once per process. If nothing is pending, the flag is not set, so a
     * later call can still start it; requests queued after the thread drains the queue are never
     * retried.
     */
    fun retryMissingFromDex(context: Context, loader: ClassLoader) {
        if (pendingAdaptiveHooks.isEmpty() || !adaptiveRetryStarted.compareAndSet(false, true)) return
        Thread({
            try {
                // poll() returns null once the queue is empty, which ends the sequence, so this
                // drains every pending request.
                val pending = generateSequence { pendingAdaptiveHooks.poll() }.toList()
                val apks = DexFinder.installedApks(context)
                // A single scan over the installed APKs serves all queries.
                val discovered = DexFinder.findClasses(context, apks, pending.map { it.classQuery })
                // Each request has its own try, so one failing callback does not stop the rest. A
                // discovered class name must still pass the signature check.
                for ((query, group, signature, onResolved) in pending) {
                    try {
                        val candidate = discovered[query.id]
                        val resolved = candidate?.let {
                            HookClassCandidates.resolveMatching(loader, arrayOf(it.className), signature)
                        }
                        if (resolved == null) {
                            missingClasses.incrementAndGet()
                            recordMissing(query.id)
                            report.add("MISS adaptive DEX: ${query.id}")
                            continue
                        }
                        if (group == null) {
                            onResolved(resolved.type)
                        } else {
                            // Hooks installed inside the callback pick up the group through
                            // installationGroup.
                            withGroup(group) { onResolved(resolved.type) }
                        }
                        // Counted as matched only after the callback succeeds; if it throws, a
                        // FAIL line is added and the class is not counted.
                        matchedClasses.incrementAndGet()
                        report.add("OK adaptive DEX resolved: ${resolved.name} (${query.id})")
                    } catch (t: Throwable) {
                        report.add("FAIL adaptive DEX: ${query.id}: ${t.javaClass.simpleName}")
                    }
                }
            } catch (t: Throwable) {
                log("adaptive DEX scan error: ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                // Always asks for a publish so the scan results are sent out.
                requestReport()
            }
        }, "YGP-adaptive-signatures").apply { isDaemon = true }.start()
    }

    private fun validConstant(method: Method, value: Any?): Boolean =
        HookReturnTypes.accepts(method.returnType, value)

    /**
     * Only methods and constructors can be hooked. A constant replacement on a constructor, or one
     * whose value HookReturnTypes rejects for the return type, is recorded as incompatible and not
     * installed. Each hook gets the id "ygp/<group or core>/<key>", maximum priority and
     * protective exception mode.
     */
    fun hook(member: Member, callback: XposedInterface.Hooker): Boolean {
        val isMethod = member is Method
        val isCtor = member is Constructor<*>
        if (!isMethod && !isCtor) return false
        if (
            callback is ConstantHooker &&
            (!isMethod || !validConstant(member as Method, callback.value))
        ) {
            incompatibleReplacements.incrementAndGet()
            synchronized(incompatibleNames) {
                if (incompatibleNames.size < 32) incompatibleNames += methodKey(member as Executable)
            }
            return false
        }
        val e = member as Executable
        val key = methodKey(e)
        val group = installationGroup.get()
        return try {
            xposed.hook(e)
                .setId("ygp/${group ?: "core"}/$key")
                .setPriority(Int.MAX_VALUE)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    hit(key)
                    // The group is checked on every call, so turning a group off makes calls pass
                    // to the original without removing the hook.
                    if (!isEnabled(group)) chain.proceed() else callback.intercept(chain)
                }
            registeredHooks.incrementAndGet()
            if (mapsHookAuditEnabled.get()) mapsHookSignatures += "${group ?: "unscoped"}|$key"
            report.add("OK hook: $key")
            dirty.set(true)
            true
        } catch (t: Throwable) {
            failedHooks.incrementAndGet()
            report.add("FAIL hook: $key: ${t.javaClass.simpleName}")
            dirty.set(true)
            false
        }
    }

    /**
     * Looks only at methods declared on clazz, not inherited ones. A zero result adds a report
     * line but leaves missingMethods unchanged; reflection errors are swallowed and the count so
     * far is returned.
     */
    fun hookAllMethods(clazz: Class<*>, methodName: String, callback: XposedInterface.Hooker): Int {
        var n = 0
        try {
            for (m in clazz.declaredMethods) {
                if (m.name == methodName && !Modifier.isAbstract(m.modifiers)) {
                    if (hook(m, callback)) n++
                }
            }
            if (n == 0) {
                report.add("MISS method: ${clazz.name}#$methodName (no overloads)")
                dirty.set(true)
            }
        } catch (_: Throwable) {
        }
        return n
    }

    /**
     * Zero hooks, whether no method fits shape or every install failed, count as one missing
     * method under label.
     */
    fun hookWhere(clazz: Class<*>, label: String, callback: XposedInterface.Hooker, shape: (Method) -> Boolean): Int {
        var n = 0
        try {
            for (m in clazz.declaredMethods) {
                if (Modifier.isAbstract(m.modifiers)) continue
                if (!shape(m)) continue
                if (hook(m, callback)) n++
            }
        } catch (_: Throwable) {
        }
        if (n == 0) {
            missingMethods.incrementAndGet()
            recordMissing("${clazz.name}#$label")
            report.add("MISS method shape: ${clazz.name}#$label")
        }
        return n
    }

    /**
     * Each named method gets the neutral value HookReturnTypes gives for its return type; a method
     * with no neutral value counts as incompatible and is skipped.
     */
    fun hookNeutralMethods(clazz: Class<*>, vararg methodNames: String): Int {
        val allowed = methodNames.toSet()
        var installed = 0
        for (method in clazz.declaredMethods) {
            if (method.name !in allowed || Modifier.isAbstract(method.modifiers)) continue
            val neutral = HookReturnTypes.neutral(method.returnType)
            if (neutral == null) {
                incompatibleReplacements.incrementAndGet()
                synchronized(incompatibleNames) {
                    if (incompatibleNames.size < 32) incompatibleNames += methodKey(method)
                }
                continue
            }
            if (hook(method, replace(neutral.value))) installed++
        }
        return installed
    }

    /**
     * No miss is reported when nothing is hooked; the caller checks the count.
     */
    fun hookAllConstructors(clazz: Class<*>, callback: XposedInterface.Hooker): Int {
        var n = 0
        try {
            for (c in clazz.declaredConstructors) {
                if (hook(c, callback)) n++
            }
        } catch (_: Throwable) {
        }
        return n
    }

    /**
     * Returns the first match in getDeclaredMethods order, which the JVM does not specify.
     * returnTypeName is compared with Class.getName, for example "boolean" or "java.lang.String".
     */
    fun findMethod(clazz: Class<*>, name: String, returnTypeName: String? = null, paramCount: Int? = null): Method? {
        try {
            for (m in clazz.declaredMethods) {
                if (m.name != name || Modifier.isAbstract(m.modifiers)) continue
                if (returnTypeName != null && m.returnType.name != returnTypeName) continue
                if (paramCount != null && m.parameterTypes.size != paramCount) continue
                return m
            }
        } catch (_: Throwable) {
        }
        return null
    }

    /**
     * A missing method is counted and reported here; an install failure is counted by hook().
     */
    fun hookExact(clazz: Class<*>, name: String, callback: XposedInterface.Hooker,
                  returnTypeName: String? = null, paramCount: Int? = null): Boolean {
        val m = findMethod(clazz, name, returnTypeName, paramCount) ?: run {
            missingMethods.incrementAndGet()
            recordMissing("${clazz.name}#$name")
            report.add("MISS method: ${clazz.name}#$name")
            return false
        }
        return hook(m, callback)
    }

    /**
     * A null result from resolveUnique counts as a missing method under label.
     */
    fun hookUnique(clazz: Class<*>, label: String, callback: XposedInterface.Hooker, shape: (Method) -> Boolean): Boolean {
        val match = HookMethodSignatures.resolveUnique(clazz, shape)
        if (match == null) {
            missingMethods.incrementAndGet()
            recordMissing("${clazz.name}#$label")
            report.add("MISS unique method shape: ${clazz.name}#$label")
            return false
        }
        return hook(match, callback)
    }

    /**
     * The original method never runs. hook() rejects the replacement if value does not fit the
     * return type.
     */
    fun replace(value: Any?): XposedInterface.Hooker = ConstantHooker(value)

    /**
     * The original always runs first. A null from transform keeps the original result, so this
     * cannot replace a result with null; a throwing transform also keeps it.
     */
    fun afterResult(transform: (Any?) -> Any?): XposedInterface.Hooker =
        XposedInterface.Hooker { chain ->
            val result = chain.proceed()
            try {
                transform(result) ?: result
            } catch (t: Throwable) {
                report.add("FAIL action: afterResult ${t.javaClass.simpleName}")
                dirty.set(true)
                result
            }
        }

    /**
     * Works on a copy of the arguments. An index out of range, a null result or the same object
     * means the call proceeds with the original arguments, and so does a throwing transform.
     * Example: argIndex 1, arguments [a, b], transform returns c, so the call proceeds with [a,
     * c].
     */
    fun replaceArg(argIndex: Int, transform: (Any?) -> Any?): XposedInterface.Hooker =
        XposedInterface.Hooker { chain ->
            var replacedArgs: Array<Any?>? = null
            try {
                val args = chain.args.toTypedArray()
                if (argIndex >= 0 && argIndex < args.size) {
                    val original = args[argIndex]
                    val replacement = transform(original)
                    if (replacement != null && replacement !== original) {
                        args[argIndex] = replacement
                        replacedArgs = args
                    }
                }
            } catch (t: Throwable) {
                report.add("FAIL transform: ${methodKey(chain.executable)} ${t.javaClass.simpleName}")
                dirty.set(true)
            }
            if (replacedArgs == null) chain.proceed() else chain.proceed(replacedArgs)
        }

    /**
     * Like any constant replacement, this passes through hook()'s return-type check.
     */
    val DO_NOTHING: XposedInterface.Hooker = replace(null)

    /**
     * Runs the original, typically a constructor, first, then collapses the view to GONE with 0x0
     * layout params; a receiver that is not a View is left alone.
     */
    val HIDE_VIEW_ON_CREATE: XposedInterface.Hooker = XposedInterface.Hooker { chain ->
        val result = chain.proceed()
        (chain.thisObject as? View)?.visibility = View.GONE
        (chain.thisObject as? View)?.layoutParams = ViewGroup.LayoutParams(0, 0)
        result
    }

    val RETURN_UNIT: XposedInterface.Hooker = XposedInterface.Hooker { chain ->
        unitValue ?: chain.proceed()
    }

    // Finds the static singleton whose toString() is "kotlin.Unit", even under an obfuscated class name.
    private fun unitInstance(c: Class<*>): Any? = c.declaredFields.firstNotNullOfOrNull { f ->
        if (!Modifier.isStatic(f.modifiers) || f.type != c) return@firstNotNullOfOrNull null
        // Needed to read non-public static fields; any access failure skips the field.
        try {
            f.isAccessible = true
            f.get(null)?.takeIf { it.toString() == "kotlin.Unit" }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The signature accepts only classes that hold a Unit instance. If resolution waits for the
     * DEX scan, unitValue is set later from the scan thread, and its volatile field makes that
     * visible to RETURN_UNIT.
     */
    fun resolveUnit(loader: ClassLoader) {
        findClassAdaptive(
            loader,
            DexQueries.UNIT,
            arrayOf("kotlin.Unit", "wmd1", "o181", "du41"),
            { unitInstance(it) != null },
        ) { resolved -> unitValue = unitInstance(resolved) }
    }

    /** The target's Unit instance: the one resolveUnit found, else one looked up by its known names now. */
    fun targetUnit(loader: ClassLoader): Any? = unitValue
        ?: HookClassCandidates.resolveMatching(loader, arrayOf("kotlin.Unit", "wmd1", "o181", "du41")) { unitInstance(it) != null }?.let { unitInstance(it.type) }

    /**
     * Never calls chain.proceed; hook() checks for this type to validate the value against the
     * return type.
     */
    private class ConstantHooker(val value: Any?) : XposedInterface.Hooker {
        override fun intercept(chain: XposedInterface.Chain): Any? = value
    }

    val discoveredServices: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Hex millis plus pid, so millis 255 and pid 1234 give "ff-1234"; pid falls back to 0 if it
     * cannot be read.
     */
    val session: String = run {
        val ts = java.lang.Long.toHexString(System.currentTimeMillis())
        val pid = try {
            android.os.Process.myPid()
        } catch (_: Throwable) {
            0
        }
        "$ts-$pid"
    }

    /**
     * Starts true so the first scheduled task publishes. Object properties initialize in
     * declaration order, so no earlier initializer may call anything that touches this flag.
     */
    private val dirty = AtomicBoolean(true)

}
