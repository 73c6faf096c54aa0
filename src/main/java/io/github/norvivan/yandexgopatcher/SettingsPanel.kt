/*
 * The settings screen, built in code: one switch row per taxi toggle, maps toggle, service and
 * debug_mode under a heading for each list, read and written through SettingsStore; each change is
 * announced on StatusProvider.URI, which running hooks observe. Below them, the provider's status.
 *
 * isDarkUi decides whether the UI is dark. It first checks the theme's colorBackground luminance, and if
 * that cannot be used it falls back to the configuration's night mode.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

class SettingsPanel(private val ctx: Context) {
    private val store = SettingsStore(AndroidSettingsFile(ctx))
    private val dark = isDarkUi(ctx)
    private val textColor = if (dark) Color.WHITE else Color.BLACK
    private val subtitleColor = if (dark) Color.LTGRAY else Color.DKGRAY
    private val switches = LinkedHashMap<String, Switch>()
    private val status = TextView(ctx).apply { setTextColor(textColor) }
    /** Set while refresh() moves the switches, so that only the user's clicks are stored. */
    private var updating = false

    val view: View = ScrollView(ctx).apply {
        setBackgroundColor(if (dark) Color.rgb(18, 18, 18) else Color.WHITE)
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 32)
            heading("Яндекс Go")
            Prefs.TOGGLES.forEach { row(it.key, it.title, it.subtitle) }
            heading("Яндекс Карты")
            Prefs.MAPS_TOGGLES.forEach { row(it.key, it.title, it.subtitle) }
            heading("Скрыть сервисы")
            Prefs.SERVICES.forEach { row(it.key, it.title, null) }
            heading("Отладка")
            row("debug_mode", "Режим отладки", "Собирает отчёт хуков и вызовы для консоли ниже")
            addView(status)
            addView(Button(ctx).apply {
                text = "Очистить отладку"
                setOnClickListener {
                    runCatching { ctx.contentResolver.call(StatusProvider.URI, "cleardebug", null, null) }
                    refresh()
                }
            })
        })
    }

    init {
        refresh()
    }

    private fun LinearLayout.heading(title: String) = addView(TextView(ctx).apply {
        text = title
        textSize = 20f
        setTextColor(textColor)
        setPadding(0, 32, 0, 8)
    })

    private fun LinearLayout.row(key: String, title: String, subtitle: String?) {
        val texts = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(ctx).apply { text = title; textSize = 16f; setTextColor(textColor) })
            if (subtitle != null) addView(TextView(ctx).apply { text = subtitle; setTextColor(subtitleColor) })
        }
        val switch = Switch(ctx).apply {
            tag = key
            setOnCheckedChangeListener { _, checked -> if (!updating) change(key, checked) }
        }
        switches[key] = switch
        addView(LinearLayout(ctx).apply {
            setPadding(0, 8, 0, 8)
            addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(switch)
        })
    }

    private fun change(key: String, checked: Boolean) {
        store.access(key to checked)
        // XDyn's settingsObserver in the hooked apps reloads the settings on this notification.
        ctx.contentResolver.notifyChange(StatusProvider.URI, null)
        refresh()
    }

    /** Re-reads the settings and the provider's status. */
    fun refresh() {
        val values = store.access().values ?: SettingsMigration.defaults
        updating = true
        switches.forEach { (key, switch) ->
            switch.isChecked = values[key] as? Boolean ?: SettingsMigration.defaults[key] ?: false
        }
        updating = false
        val out = runCatching { ctx.contentResolver.call(StatusProvider.URI, "status", null, null) }.getOrNull()
        val lastSeen = out?.getLong("lastSeen", 0L) ?: 0L
        status.text = buildString {
            append("Последний сеанс: ")
            append(if (lastSeen > 0) DateFormat.getDateTimeInstance().format(Date(lastSeen)) else "нет")
            append("\nВерсия приложения: ").append(out?.getString("targetVersion") ?: "?")
            if (values["debug_mode"] == true) {
                out?.getStringArrayList("lines")?.forEach { append('\n').append(it) }
                out?.getStringArrayList("calls")?.forEach { append('\n').append(it) }
            }
        }
    }
}

/**
 * Тёмная ли тема: по яркости colorBackground темы, иначе по ночному режиму.
 */
fun isDarkUi(ctx: Context): Boolean {
    try {
        val tv = TypedValue()
        if (ctx.theme.resolveAttribute(android.R.attr.colorBackground, tv, true) &&
            tv.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT
        ) {
            // Backgrounds with a luminance below 0.5 count as dark.
            return Color.luminance(tv.data) < 0.5f
        }
    } catch (_: Throwable) {
    }
    // This is reached when the attribute is missing, is not a color, or the lookup throws.
    return ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
