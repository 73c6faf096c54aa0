/*
 * Relays state between a hook running inside other apps' processes and this app's UI, using
 * SharedPreferences as the store. The "hook_status" file holds the hook's status, debug lines,
 * call lists, dumps and discovered service names. The "settings" file holds boolean toggles. The
 * hook writes through the call() methods report, calls, savedump and saveservices. The UI reads
 * through status, settings, getdump, listdumps and getservices, or through query(), and changes
 * toggles with set. Every call() request first passes the caller-uid check.
 */
package io.github.norvivan.yandexgopatcher

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.util.Log
import androidx.core.content.edit

/**
 * Статус и настройки: хук сообщает сюда то, что видит, а UI читает статус
 * и меняет настройки через call().
 */
class StatusProvider : ContentProvider() {

    companion object {
        /**
         * Name of the status preferences file that query() and most call() methods share; toggles
         * live in the separate "settings" file.
         */
        const val PREFS = "hook_status"
        const val AUTHORITY = "io.github.norvivan.yandexgopatcher.status"
        /**
         * Changing a toggle with set fires notifyChange on this URI, so observers registered on it
         * learn of the change.
         */
        val URI: Uri = Uri.parse("content://$AUTHORITY")
    }

    /**
     * Nothing is prepared here; each method opens its preferences from the context when it runs.
     */
    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // Returns a single-row cursor; before any report arrives, lastSeen is 0 and targetVersion
        // is "?".
        val prefs = context!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cursor = MatrixCursor(arrayOf("lastSeen", "targetVersion"))
        cursor.addRow(arrayOf(prefs.getLong("lastSeen", 0L), prefs.getString("targetVersion", "?")))
        return cursor
    }

    /**
     * Insert, delete and update write nothing and return null or 0, so all writes go through
     * call().
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // With no context, the result is null, the same as for an unknown method.
        val ctx = context ?: return null
        // Only this app and the scoped apps, where the hook runs, may call.
        val uid = Binder.getCallingUid()
        // The caller is accepted if its uid is this app's own, or if any package under that uid is
        // Prefs.TARGET or Prefs.MAPS_TARGET. A null package list becomes empty and is rejected,
        // and a rejected caller gets null.
        if (uid != Process.myUid() && ctx.packageManager.getPackagesForUid(uid).orEmpty()
                .none { it == Prefs.TARGET || it == Prefs.MAPS_TARGET }) return null
        when (method) {
            "set" -> {
                val key = extras?.getString("key")
                val value = extras?.getString("value")
                // Only the exact string "true" stores true, so "TRUE" or "1" store false; a
                // missing key or value writes nothing and returns ok=false.
                if (key != null && value != null) {
                    ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit().putBoolean(key, value == "true").apply()
                    Log.i("YandexGOPatcher", "toggle set: $key=$value")
                    ctx.contentResolver.notifyChange(URI, null)
                    return Bundle().apply { putBoolean("ok", true) }
                }
                return Bundle().apply { putBoolean("ok", false) }
            }
            // Консоль отладки (экран обзора): хук пишет сюда то, что видит в процессе Яндекса.
            "report" -> {
                val lines = extras?.getStringArrayList("lines")
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // lastSeen is refreshed on every report, even when extras is null.
                p.edit {
                    putLong("lastSeen", System.currentTimeMillis())
                    // A report without targetVersion keeps the earlier value; putting a null
                    // string removes the key, so status then falls back to "?".
                    if (extras?.containsKey("targetVersion") == true) {
                        putString("targetVersion", extras.getString("targetVersion"))
                    }
                    // Each report replaces the stored lines rather than adding to them, and an
                    // empty or absent list clears them; for example, ["a","b","a"] is stored as
                    // "a\nb".
                    if (!lines.isNullOrEmpty()) {
                        // Объединяем строки без повторов в одно значение через \n
                        putString("lines", lines.distinct().joinToString("\n"))
                    } else {
                        remove("lines")
                    }
                    val calls = extras?.getStringArrayList("calls")
                    // Calls follow the same replace-or-clear rule, so a report also overwrites
                    // what the calls method stored.
                    if (!calls.isNullOrEmpty()) putString("calls", calls.distinct().joinToString("\n")) else remove("calls")
                }
                return Bundle().apply { putBoolean("ok", true) }
            }
            "getservices" -> {
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val raw = p.getString("discovered_services", "") ?: ""
                // Any name containing one of these substrings is dropped; for example, "tapbar"
                // goes because it contains "tap".
                val noise = setOf(
                    "click", "action", "visibility", "analytics", "notify", "tap",
                    "shown", "type", "condition", "exclude", "search", "cache", "network"
                )
                // Each name is trimmed and lowercased, and is kept only if it is 3 to 24
                // characters of a–z or underscore; for example, " Taxi" becomes "taxi", while
                // "eats2" and "ab" are dropped.
                val filtered = raw.split(",").map { it.trim().lowercase() }
                    .filter { it.length in 3..24 && it.all { c -> c in 'a'..'z' || c == '_' } }
                    .filterNot { svc -> noise.any { svc.contains(it) } }
                    .distinct()
                // The cleaned list is written back, so reading it also prunes the stored value.
                p.edit().putString("discovered_services", filtered.joinToString(",")).apply()
                return Bundle().apply { putString("list", filtered.joinToString(",")) }
            }
            "status" -> {
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                return Bundle().apply {
                    putLong("lastSeen", p.getLong("lastSeen", 0L))
                    putString("targetVersion", p.getString("targetVersion", "?"))
                    val lineText = p.getString("lines", "") ?: ""
                    // Blank entries are filtered out, so an empty stored string yields an empty
                    // list instead of [""].
                    putStringArrayList("lines", ArrayList(lineText.split("\n").filter { it.isNotBlank() }))
                    val callText = p.getString("calls", "") ?: ""
                    putStringArrayList("calls", ArrayList(callText.split("\n").filter { it.isNotBlank() }))
                    // The combined text is the version line, then the lines, a blank line, and the
                    // calls.
                    putString("text", "version=${p.getString("targetVersion","?")}\n${lineText}\n\n${callText}")
                }
            }
            "settings" -> {
                // Дефолты тумблеров — из Prefs.TOGGLES, сервисы по умолчанию выключены
                val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                return Bundle().apply {
                    putBoolean("settings_available", true)
                    // Unset toggles take their declared defaults, while services default to off.
                    Prefs.TOGGLES.forEach { putBoolean(it.key, prefs.getBoolean(it.key, it.default)) }
                    Prefs.MAPS_TOGGLES.forEach { putBoolean(it.key, prefs.getBoolean(it.key, it.default)) }
                    Prefs.SERVICES.forEach { putBoolean(it.key, prefs.getBoolean(it.key, false)) }
                    putBoolean("debug_mode", prefs.getBoolean("debug_mode", false))
                    // Stored svc_ booleans that the loops above did not already put are still
                    // returned, so services saved under other names stay visible.
                    prefs.all.forEach { (k, v) ->
                        if (k.startsWith("svc_") && v is Boolean && !containsKey(k)) {
                            putBoolean(k, v)
                        }
                    }
                }
            }
            "cleardebug" -> {
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                p.edit {
                    remove("lines"); remove("calls"); remove("text")
                    remove("grid_dump"); remove("lower_block")
                }
                // Удаляем дампы из файлов
                try {
                    // This deletes every file in filesDir ending in .json or starting with dump_,
                    // which includes the files savedump writes. Errors are swallowed, so the
                    // result is still ok=true.
                    ctx.filesDir?.listFiles()?.forEach { file ->
                        if (file.name.endsWith(".json") || file.name.startsWith("dump_")) file.delete()
                    }
                } catch (_: Throwable) {}
                return Bundle().apply { putBoolean("ok", true) }
            }
            // Сохранение и чтение дампов
            // Сохраняем дамп в файл + prefs
            "savedump" -> {
                // The key defaults to grid_dump and names the file as given; for example, key
                // "dump_menu" is written to dump_menu.json. A missing dump is saved as an empty
                // string.
                val key = extras?.getString("key") ?: "grid_dump"
                val json = extras?.getString("dump") ?: ""
                try {
                    ctx.openFileOutput("$key.json", Context.MODE_PRIVATE).use { it.write(json.toByteArray()) }
                } catch (_: Throwable) {}
                // The prefs copy is what getdump and listdumps read, and it is written even if the
                // file write failed.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, json).apply()
                return Bundle().apply { putBoolean("ok", true) }
            }
            // Читаем дамп из prefs
            "getdump" -> {
                val key = extras?.getString("key") ?: "grid_dump"
                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Reads only the prefs copy, never the file; an unknown key yields "".
                val json = prefs.getString(key, "") ?: ""
                return Bundle().apply { putString("dump", json) }
            }
            // Список ключей всех сохранённых дампов
            "listdumps" -> {
                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Only grid_dump and keys starting with dump_ are listed; a dump saved under any
                // other key can be read with getdump but does not appear here.
                val keys = prefs.all.keys.filter { it.startsWith("dump_") || it == "grid_dump" }
                return Bundle().apply { putStringArrayList("keys", ArrayList(keys)) }
            }
            // Дополняем список найденных имён сервисов
            "saveservices" -> {
                val incoming = extras?.getString("list") ?: ""
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val existing = p.getString("discovered_services", "") ?: ""
                // Фильтруем: только имена (не IDs), без дублей, без мусора
                val noise = setOf(
                    "click", "action", "visibility", "analytics", "notify", "tap",
                    "shown", "type", "condition", "exclude", "search", "cache", "network"
                )
                // Existing and incoming names pass the same filter as getservices, and distinct
                // keeps the first occurrence. For example, existing "taxi" plus incoming "Taxi,
                // food,clicker" gives "taxi,food", and "clicker" is dropped for containing
                // "click".
                val merged = (existing.split(",") + incoming.split(","))
                    .map { it.trim().lowercase() }
                    .filter { it.length in 3..24 && it.all { c -> c in 'a'..'z' || c == '_' } }
                    .filterNot { svc -> noise.any { svc.contains(it) } }
                    .distinct()
                p.edit().putString("discovered_services", merged.joinToString(",")).apply()
                return Bundle().apply { putBoolean("ok", true) }
            }
            // Запись вызовов — новый список заменяет предыдущий
            "calls" -> {
                // Only the calls key changes here; lastSeen and lines are left untouched.
                val lines = extras?.getStringArrayList("lines")
                val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                p.edit {
                    if (!lines.isNullOrEmpty()) {
                        // Объединяем строки без повторов в одно значение через \n
                        putString("calls", lines.distinct().joinToString("\n"))
                    } else {
                        remove("calls")
                    }
                }
                return Bundle().apply { putBoolean("ok", true) }
            }
        }
        // Any method name not matched above returns null.
        return null
    }
}
