/*
 * Storage behind SettingsStore, which reads, commits with the previous map for comparison, and
 * deletes during recovery.
 */
package io.github.norvivan.yandexgopatcher

/**
 * Хранилище файла настроек.
 */
interface SettingsFile {
    /** Удаляет файл настроек; `false` при неудаче. */
    fun delete(): Boolean

    /** Записывает [after] поверх прежнего состояния [before]; `false` при неудаче. */
    fun commit(before: Map<String, *>, after: Map<String, *>): Boolean

    fun read(): Map<String, *>
}
