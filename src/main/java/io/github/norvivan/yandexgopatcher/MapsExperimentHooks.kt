/*
 * Makes profile experiment checks answer false when they are asked about the web-view profile key.
 * It finds an api class with a String field and a String getter, then a fragment class with a
 * method that takes that api. It also looks for an accessor with two such methods. Each hooked
 * call reads the key from its api argument through the getter and returns false on a match;
 * otherwise it runs the original.
 */
package io.github.norvivan.yandexgopatcher

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Modifier

/** Answers false for the web-view profile experiment so the legacy profile page is used. */
object MapsExperimentHooks {
    fun install(loader: ClassLoader) {
        val api = XDyn.findClassMatching(loader, arrayOf("yi80", "ji80", "defpackage.yi80", "defpackage.ji80")) { candidate ->
            candidate.declaredFields.any { it.type == String::class.java } &&
                HookMethodSignatures.hasUnique(candidate) { it.parameterCount == 0 && it.returnType == String::class.java && !Modifier.isStatic(it.modifiers) }
        } ?: return
        // Calling this getter on the hooked argument yields the experiment key that is checked
        // against MapsExperimentRules.
        val fallback = HookMethodSignatures.resolveUnique(api) { it.parameterCount == 0 && it.returnType == String::class.java } ?: return
        val fragment = XDyn.findClassMatching(loader, arrayOf("f6x", "te60", "jf60", "defpackage.f6x", "defpackage.te60", "defpackage.jf60")) { candidate ->
            candidate.interfaces.size == 1 && candidate.declaredFields.count { !Modifier.isStatic(it.modifiers) } == 1 &&
                HookMethodSignatures.hasUnique(candidate) { it.parameterTypes.contentEquals(arrayOf(api)) && it.returnType == Any::class.java }
        } ?: return
        val experimentMethod = HookMethodSignatures.resolveUnique(fragment) { it.parameterTypes.contentEquals(arrayOf(api)) && it.returnType == Any::class.java } ?: return
        // The accessor is optional, with no early return, so if it is missing only the bridge
        // hooks are skipped.
        val accessor = XDyn.findClassMatching(loader, arrayOf("x8e", "q8e", "defpackage.x8e", "defpackage.q8e")) { candidate ->
            candidate.interfaces.size == 1 && candidate.declaredMethods.count { !it.isSynthetic && it.parameterTypes.contentEquals(arrayOf(api)) && it.returnType == Any::class.java } == 2
        }
        val bridges = accessor?.declaredMethods?.filter { !it.isSynthetic && it.parameterTypes.contentEquals(arrayOf(api)) && it.returnType == Any::class.java }.orEmpty()
        XDyn.report += "MAPS signature experiments: ${XDyn.methodKey(experimentMethod)}; bridge=${bridges.size}"
        fun blocked(p: XposedInterface.Chain): Boolean {
            // A null argument, a getter that throws, or a non-String result all end in false, so
            // the original call goes ahead.
            val value = p.getArg(0) ?: return false
            return runCatching { MapsExperimentRules.shouldUseLegacyProfile(fallback.invoke(value) as? String) }.getOrDefault(false)
        }
        XDyn.withGroup("maps_profile") {
            XDyn.hook(experimentMethod) { p -> if (blocked(p)) { XDyn.hit("EFFECT/maps_profile/webview_experiment_disabled"); false } else p.proceed() }
            // The bridges are hooked only when exactly two are found, and each returns false for
            // the web-view key.
            if (bridges.size == 2) bridges.forEach { XDyn.hook(it) { p -> if (blocked(p)) { XDyn.hit("EFFECT/maps_profile/bridge_experiment_disabled"); false } else p.proceed() } }
        }
    }
}
