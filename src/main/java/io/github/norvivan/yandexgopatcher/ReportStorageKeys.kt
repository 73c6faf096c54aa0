/*
 * Builds storage key names. Package "ru.yandex.yandexmaps" gets prefix "maps_", and any other
 * package, or null, gets none.
 */
package io.github.norvivan.yandexgopatcher

object ReportStorageKeys {
    fun prefix(packageName: String?): String {
        return when (packageName) {
            "ru.yandex.yandexmaps" -> "maps_"
            else -> ""
        }
    }

    fun key(packageName: String?, name: String): String {
        return prefix(packageName) + name
    }
}
