/*
 * Stores settings in the private "settings" SharedPreferences file: read returns every stored
 * value, commit writes only the differences between two snapshots, and delete removes the file.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import android.content.SharedPreferences
import java.io.File

internal class AndroidSettingsFile(private val context: Context) : SettingsFile {
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    override fun read(): Map<String, *> {
        val values = preferences.all
        // No values while the preference file exists on disk: fail instead of
        // returning an empty map.
        check(
            values.isNotEmpty() ||
                !File(context.dataDir, "shared_prefs/settings.xml").isFile
        )
        return values
    }

    override fun commit(before: Map<String, *>, after: Map<String, *>): Boolean {
        val editor = preferences.edit()
        // Keys present in before but missing from after are removed.
        before.keys.minus(after.keys).forEach(editor::remove)
        // Only Boolean values that differ from before are written, so values of any other type in
        // after are never stored.
        after.forEach { (key, value) ->
            if (value is Boolean && before[key] != value) editor.putBoolean(key, value)
        }
        return editor.commit()
    }

    override fun delete(): Boolean {
        return context.deleteSharedPreferences("settings")
    }
}
