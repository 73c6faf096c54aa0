/*
 * Decides whether the UI is dark. It first checks the theme's colorBackground luminance, and if
 * that cannot be used it falls back to the configuration's night mode.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue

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
