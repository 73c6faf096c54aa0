/*
 * Caches reflective field lookups per class in concurrent maps, so repeated lookups of a field,
 * failed ones included, are answered from the cache instead of through reflection.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

internal object CachedFields {
    private val named = ConcurrentHashMap<Class<*>, ConcurrentHashMap<String, Lookup>>()
    private val all = ConcurrentHashMap<Class<*>, Array<Field>>()

    fun declared(type: Class<*>, name: String): Field? {
        // A missing field is cached as Absent, so getDeclaredField runs once per class and name
        // even when it fails.
        val lookup = named.computeIfAbsent(type) { ConcurrentHashMap() }
            .computeIfAbsent(name) {
                runCatching {
                    // The field is made accessible before it is cached.
                    type.getDeclaredField(name).apply { isAccessible = true }
                }.fold(Lookup::Found) { Lookup.Absent }
            }
        return (lookup as? Lookup.Found)?.field
    }

    fun declaredFields(type: Class<*>): Array<Field> =
        all.computeIfAbsent(type) {
            // A class whose fields cannot be read is cached with an empty array.
            runCatching { type.declaredFields }.getOrDefault(emptyArray())
        }

    private sealed interface Lookup {
        class Found(val field: Field) : Lookup
        data object Absent : Lookup
    }
}
