/*
 * Recognises advert POI layer classes by their package prefix and their declared shape.
 */
package io.github.norvivan.yandexgopatcher

internal object MapsPoiPolicy {
    /**
     * This is a plain prefix test, so classes in deeper packages under the prefix also count.
     */
    fun isDedicatedAdvertLayer(name: String): Boolean =
        name.startsWith(ADVERT_NAMESPACE)

    /**
     * Also requires a four-parameter constructor plus parameterless void start and stop methods; a
     * class lacking any of these is rejected.
     */
    fun isAdvertLayerShape(candidate: Class<*>): Boolean {
        if (!isDedicatedAdvertLayer(candidate.name)) return false
        return candidate.declaredConstructors.any { it.parameterCount == 4 } &&
            candidate.declaredMethods.any { it.name == "start" && it.returnType == Void.TYPE && it.parameterCount == 0 } &&
            candidate.declaredMethods.any { it.name == "stop" && it.returnType == Void.TYPE && it.parameterCount == 0 }
    }

    private const val ADVERT_NAMESPACE =
        "ru.yandex.yandexmaps.multiplatform.advert.poi.internal."
}
