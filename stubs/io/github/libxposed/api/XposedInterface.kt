/*
 * Stand-in for the hook framework's io.github.libxposed.api.XposedInterface, which is not served and
 * whose framework can't run here. It holds only the members this module calls. XposedModule below
 * implements it: hooks are recorded there and run when a caller invokes the hooked member through it.
 */
package io.github.libxposed.api

import java.lang.reflect.Executable

interface XposedInterface {
    /** PROTECTIVE: a hooker that throws is skipped and the call goes on as if it were not there. */
    enum class ExceptionMode { PROTECTIVE }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    /** One call of a hooked member as it passes a hooker. */
    interface Chain {
        val executable: Executable
        val thisObject: Any?
        val args: List<Any?>
        fun getArg(index: Int): Any?
        /** Runs the rest of the chain, ending in the real member, with the same arguments. */
        fun proceed(): Any?
        /** Runs the rest of the chain with other arguments. */
        fun proceed(args: Array<out Any?>): Any?
    }

    interface HookBuilder {
        fun setId(id: String): HookBuilder
        fun setPriority(priority: Int): HookBuilder
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker)
    }

    fun hook(origin: Executable): HookBuilder

    fun log(priority: Int, tag: String, msg: String)
}
