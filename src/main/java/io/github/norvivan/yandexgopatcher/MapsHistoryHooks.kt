/*
 * Makes the search history mode getter return the full-below-rubrics mode while maps_history is
 * on. install first finds the history mode enum through MapsHistoryModeSignature. It then finds a
 * Parcelable class with exactly one no-argument method that returns that enum, and hooks that
 * method. If any lookup fails, install returns early and nothing is hooked.
 */
package io.github.norvivan.yandexgopatcher

import android.os.Parcelable

internal object MapsHistoryHooks {
    private val fullHistoryModeClass =
        "ru.yandex.yandexmaps.search.api.controller.SearchStartScreenNewHistoryMode"

    fun install(loader: ClassLoader) {
        val historyModeClass = XDyn.findClassMatching(
            loader,
            arrayOf(fullHistoryModeClass),
        ) { it.isEnum && MapsHistoryModeSignature.fullHistoryMode(it) != null } ?: return
        // This is resolved again from the class that already passed the predicate, so it yields
        // the same constant.
        val fullMode = MapsHistoryModeSignature.fullHistoryMode(historyModeClass) ?: return
        val controllerClass = XDyn.findClassMatching(
            loader,
            arrayOf("ru.yandex.yandexmaps.search.api.controller.SearchFeatureConfig"),
        ) { candidate ->
            Parcelable::class.java.isAssignableFrom(candidate) &&
                HookMethodSignatures.hasUnique(candidate) { method ->
                    method.parameterCount == 0 && method.returnType == historyModeClass
                }
        } ?: return
        // This uses the same predicate as the class search, which already required the method to
        // be unique.
        val method = HookMethodSignatures.resolveUnique(controllerClass) { method ->
            method.parameterCount == 0 && method.returnType == historyModeClass
        } ?: return
        XDyn.report += "MAPS signature search history: ${XDyn.methodKey(method)}"
        // Force the full history mode whenever the feature toggle is on
        XDyn.hook(method) { chain ->
            val original = chain.proceed()
            // The toggle is read on every call, so a change takes effect without installing the
            // hook again.
            val enabled = XDyn.isEnabled("maps_history")
            if (XDyn.isDebugEnabled()) {
                val state = if (enabled) "enabled" else "disabled"
                XDyn.hit("OBSERVE/maps_history/$state/original/${(original as? Enum<*>)?.name ?: "null"}")
            }
            if (!enabled) return@hook original
            // Enum constants are singletons, so this equality check recognizes the full mode. Any
            // other value, null included, is replaced by it.
            when (original) {
                fullMode -> {
                    XDyn.hit("OBSERVE/maps_history/already_full_below_categories")
                    original
                }
                else -> {
                    XDyn.hit("EFFECT/maps_history/full_below_categories")
                    fullMode
                }
            }
        }
    }
}
