/*
 * Turns a SET broadcast into a "set" call on StatusProvider, carrying a key and a boolean value.
 */
package io.github.norvivan.yandexgopatcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Переключение настройки по broadcast: передаёт key/value в StatusProvider через вызов "set".
 */
class ToggleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "io.github.norvivan.yandexgopatcher.SET") return
        val key = intent.getStringExtra("key") ?: return
        // A missing value extra means true.
        val value = intent.getBooleanExtra("value", true)
        context.contentResolver.call(
            StatusProvider.URI, "set", null, Bundle().apply {
                putString("key", key)
                // The value is sent as the string "true" or "false".
                putString("value", value.toString())
            },
        )
    }
}
