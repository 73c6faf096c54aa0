/*
 * Subclasses implement apply; callers use safeApply, which runs it inside XDyn.withGroup under
 * prefKey and logs either success or the Throwable.
 */
package io.github.norvivan.yandexgopatcher

/**
 * A group of hooks applied under one preference key; a failure in one group is logged
 * and does not stop the others.
 */
abstract class HookGroup(val prefKey: String) {
    /**
     * Both lists default to empty; subclasses override them to supply SectionFilter rules.
     */
    open val filterRules: List<SectionFilter.Rule> = emptyList()
    open val snippetRules: List<SectionFilter.Rule> = emptyList()

    fun safeApply(loader: ClassLoader) {
        try {
            // The applied log line is reached only when apply returns normally.
            XDyn.withGroup(prefKey) { apply(loader) }
            XDyn.log("[$prefKey] applied")
        } catch (thrown: Throwable) {
            XDyn.log("[$prefKey] skipped: ${thrown.javaClass.simpleName}: ${thrown.message}")
        }
    }

    abstract fun apply(loader: ClassLoader)
}
