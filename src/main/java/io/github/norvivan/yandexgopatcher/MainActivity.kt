/*
 * Makes a SettingsPanel the whole screen and refreshes it on every resume, so it shows changes
 * made while the activity was in the background.
 */
package io.github.norvivan.yandexgopatcher

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    private var panel: SettingsPanel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val builtPanel = SettingsPanel(this)
        setContentView(builtPanel.view)
        panel = builtPanel
    }

    override fun onResume() {
        super.onResume()
        panel?.refresh()
    }
}
