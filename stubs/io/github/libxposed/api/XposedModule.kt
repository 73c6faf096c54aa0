/*
 * Stand-in for the hook framework's module base class (io.github.libxposed.api.XposedModule). The
 * framework would create the class named in META-INF/xposed/java_init.list, call onPackageLoaded for
 * each scoped app, and run the hooks whenever the app calls a hooked member. Here a caller does that
 * part: it creates the module, calls onPackageLoaded, and calls hooked members through invoke().
 */
package io.github.libxposed.api

import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

abstract class XposedModule : XposedInterface {
    /** What the framework hands the module when a scoped app loads. */
    class PackageLoadedParam(val packageName: String, val classLoader: ClassLoader)

    private class Hook(val id: String, val priority: Int, val mode: XposedInterface.ExceptionMode?, val hooker: XposedInterface.Hooker)

    private val hooks = HashMap<Executable, MutableList<Hook>>()

    open fun onPackageLoaded(param: PackageLoadedParam) {}

    override fun hook(origin: Executable): XposedInterface.HookBuilder = object : XposedInterface.HookBuilder {
        private var id = ""
        private var priority = 50
        private var mode: XposedInterface.ExceptionMode? = null
        override fun setId(id: String) = apply { this.id = id }
        override fun setPriority(priority: Int) = apply { this.priority = priority }
        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = apply { this.mode = mode }
        override fun intercept(hooker: XposedInterface.Hooker) {
            synchronized(hooks) {
                val list = hooks.getOrPut(origin) { ArrayList() }
                list += Hook(id, priority, mode, hooker)
                // Higher priority runs first (outermost); equal priorities keep their order.
                list.sortByDescending { it.priority }
            }
        }
    }

    override fun log(priority: Int, tag: String, msg: String) {
        System.err.println("$tag: $msg")
    }

    /** Ids of the hooks recorded on [member], outermost first. */
    fun hookIds(member: Executable): List<String> = synchronized(hooks) { hooks[member].orEmpty().map { it.id } }

    /**
     * Calls [member] the way the app would under the framework: through each hook, outermost first,
     * ending in the real member. A constructor's chain has no thisObject and returns the new instance.
     */
    fun invoke(member: Executable, thisObject: Any?, vararg args: Any?): Any? {
        val chainHooks = synchronized(hooks) { hooks[member].orEmpty().toList() }
        return step(chainHooks, 0, member, thisObject, args.toList())
    }

    private fun step(list: List<Hook>, index: Int, member: Executable, thisObject: Any?, args: List<Any?>): Any? {
        if (index == list.size) return callReal(member, thisObject, args)
        val hook = list[index]
        var proceeded = false
        var proceededResult: Any? = null
        val chain = object : XposedInterface.Chain {
            override val executable = member
            override val thisObject = thisObject
            override val args = args
            override fun getArg(index: Int) = args[index]
            override fun proceed() = proceed(args.toTypedArray())
            override fun proceed(args: Array<out Any?>): Any? {
                proceeded = true
                return step(list, index + 1, member, thisObject, args.toList()).also { proceededResult = it }
            }
        }
        return try {
            hook.hooker.intercept(chain)
        } catch (t: Throwable) {
            if (hook.mode != XposedInterface.ExceptionMode.PROTECTIVE) throw t
            log(5, "XposedModule", "hook ${hook.id} threw ${t.javaClass.simpleName}; skipped")
            if (proceeded) proceededResult else step(list, index + 1, member, thisObject, args)
        }
    }

    private fun callReal(member: Executable, thisObject: Any?, args: List<Any?>): Any? = try {
        member.isAccessible = true
        when (member) {
            is Method -> member.invoke(thisObject, *args.toTypedArray())
            is Constructor<*> -> member.newInstance(*args.toTypedArray())
            else -> null
        }
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
