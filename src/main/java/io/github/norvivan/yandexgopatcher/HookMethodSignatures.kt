/*
 * Selects hook targets by method shape rather than by name. resolveUnique narrows a class's own
 * methods to concrete, non-synthetic ones and returns a match only if it is the only one.
 * hasUnique turns that into a yes-or-no probe. isSuspend flags methods whose last parameter type
 * is in the kotlin.coroutines package.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Reusable method-signature predicates for class-adaptive hook anchors.
 */
object HookMethodSignatures {

    /**
     * The single method of [owner] matching [predicate] among its declared,
     * hookable (non-abstract, non-synthetic) methods — public or not. Returns
     * null when zero or several match, or when the lookup throws.
     */
    fun resolveUnique(owner: Class<*>, predicate: (Method) -> Boolean): Method? = runCatching {
        // declaredMethods leaves out inherited methods, so a match in a superclass is never found.
        // runCatching turns any exception, including one the predicate throws, into null.
        owner.declaredMethods
            .asSequence()
            .filter { !Modifier.isAbstract(it.modifiers) && !it.isSynthetic }
            .filter(predicate)
            .singleOrNull()
    }.getOrNull()

    /**
     * A Kotlin `suspend` function — its last parameter is the hidden
     * `kotlin.coroutines.Continuation`.
     */
    fun isSuspend(method: Method): Boolean =
        method.parameterTypes.lastOrNull()?.name?.startsWith("kotlin.coroutines.") == true

    /**
     * `true` when [owner] declares exactly one matching hookable method.
     */
    fun hasUnique(owner: Class<*>, predicate: (Method) -> Boolean): Boolean =
        resolveUnique(owner, predicate) != null
}
