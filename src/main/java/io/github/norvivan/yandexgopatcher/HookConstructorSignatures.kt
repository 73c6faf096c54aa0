/*
 * Reflection and the predicate run inside runCatching, so an exception yields null just as zero or
 * several matching constructors do.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Constructor

internal object HookConstructorSignatures {
    // Returns the only non-synthetic constructor matching the predicate, or null.
    fun resolveUnique(
        owner: Class<*>,
        predicate: (Constructor<*>) -> Boolean,
    ): Constructor<*>? = runCatching {
        owner.declaredConstructors
            .asSequence()
            .filterNot { it.isSynthetic }
            .filter(predicate)
            .singleOrNull()
    }.getOrElse { null }
}
