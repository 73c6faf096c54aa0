/*
 * Finds the constructor of the personalized POI config class whose argument 20 is the boolean flag
 * that MapsHooks forces to true: the only constructor taking one argument per instance field (23)
 * with a primitive boolean at index 20.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Constructor

internal object AdvertPoiConstructorSignature {
    fun resolve(owner: Class<*>): Constructor<*>? = HookConstructorSignatures.resolveUnique(owner) { ctor ->
        ctor.parameterCount == 23 && ctor.parameterTypes[20] == java.lang.Boolean.TYPE
    }
}
