/*
 * Brings a raw settings map into canonical form and supplies the defaults. Legacy keys are moved
 * first, and then every user setting is coerced to a boolean. SettingsStore relies on the output
 * being stable, comparing it with what it loaded to decide whether to write.
 */
package io.github.norvivan.yandexgopatcher

/**
 * Миграции и дефолты настроек. Работает на чистых Map'ах, без Android.
 */
object SettingsMigration {

    /** legacy-ключ `svc_<old>` → канонический `svc_<name>`. */
    private val aliases: Map<String, String> = mapOf(
        "svc_pharma" to "svc_pharmacy",
        "svc_delivery_envoy" to "svc_envoy",
    )

    /** Дефолты: каждый тогл со своим значением по умолчанию, каждый сервис и debug_mode — false. */
    val defaults: Map<String, Boolean> = buildMap<String, Boolean> {
        (Prefs.TOGGLES + Prefs.MAPS_TOGGLES).forEach { put(it.key, it.default) }
        // Every service starts switched off.
        Prefs.SERVICES.forEach { put(it.key, false) }
        put("debug_mode", false)
    }

    /**
     * A lenient parse: " TRUE " gives true and "0" gives false, while 2 or "yes" give null.
     */
    private fun Any?.boolean(): Boolean? = when (this) {
        is Boolean -> this
        is String -> when (trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
        is Int -> when (this) { 1 -> true; 0 -> false; else -> null }
        is Long -> when (this) { 1L -> true; 0L -> false; else -> null }
        else -> null
    }

    /**
     * Возвращает мапу, где у каждой присутствующей пользовательской настройки явное boolean-значение
     * (при нечитаемом значении — дефолт или false). Legacy-ключи переносятся на канонические,
     * неизвестные `svc_*`-ключи стираются.
     */
    fun normalize(input: Map<String, *>): Map<String, Any?> {
        val m = input.toMutableMap()
        for ((old, canonical) in aliases) {
            // The legacy value moves only when the canonical value is missing or unreadable. So
            // svc_pharma=true together with svc_pharmacy=false keeps false.
            val value = m.remove(old) ?: continue
            val verdict = m[canonical].boolean()
            if (verdict == null) m[canonical] = value
        }
        // Iterates over a copy because the loop changes m.
        for ((key, value) in m.toMap()) {
            if (Prefs.isUserSetting(key)) {
                // An unreadable value, such as "maybe", falls back to the default and then to
                // false.
                m[key] = value.boolean() ?: defaults[key] ?: false
            } else if (key.startsWith("svc_")) {
                m.remove(key)
            }
        }
        return m
    }
}
