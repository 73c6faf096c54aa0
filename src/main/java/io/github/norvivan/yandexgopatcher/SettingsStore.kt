/*
 * Serializes every read and change of the settings. A change is applied on top of the normalized
 * map and written only when the result differs from the file, and each write is checked by reading
 * the file back. Any failure switches to a reset: the file is deleted and the defaults are
 * written. A null values field means even the reset failed.
 */
package io.github.norvivan.yandexgopatcher

/**
 * Чтение, нормализация и запись настроек через [SettingsFile] с проверкой записи
 * и сбросом к дефолтам при ошибке.
 */
class SettingsStore(
    private val file: SettingsFile,
) {
    /**
     * Once this is set, later calls skip reading and go straight to a reset until one succeeds.
     */
    private var recoveryRequired = false

    data class Result(
        val values: Map<String, Any?>?,
        val reset: Boolean = false,
    )

    @Synchronized
    fun access(change: Pair<String, Boolean>? = null): Result {
        if (!recoveryRequired) {
            try {
                val loaded = file.read()
                val normalized = SettingsMigration.normalize(loaded)
                val next = if (change == null) {
                    normalized
                } else {
                    buildMap {
                        putAll(normalized)
                        put(change.first, change.second)
                    }
                }
                // Nothing is written when nothing changed. A write that fails its read-back check,
                // or an exception, falls through to the reset below.
                if (loaded == next || verifiedWrite(loaded, next)) return Result(next)
            } catch (_: RuntimeException) {
                // Любая ошибка чтения или записи ведёт к сбросу файла.
            }
        }
        recoveryRequired = true
        val defaults = SettingsMigration.defaults
        try {
            // verifiedWrite перечитывает файл после записи, так что успех подтверждает запись дефолтов.
            if (file.delete() && verifiedWrite(emptyMap<String, Any?>(), defaults)) {
                recoveryRequired = false
                return Result(defaults, reset = true)
            }
        } catch (_: RuntimeException) {
            // Сброс не удался.
        }
        /**
         * recoveryRequired stays true here, so the next call tries the reset again.
         */
        return Result(null)
    }

    private fun verifiedWrite(
        expected: Map<String, Any?>,
        replacement: Map<String, Any?>,
    ): Boolean = file.commit(expected, replacement) && file.read() == replacement
}
