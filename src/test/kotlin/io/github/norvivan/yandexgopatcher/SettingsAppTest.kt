/*
 * Robolectric tests of the settings side: MainActivity's switches, the SET broadcast, the
 * StatusProvider call methods, and which callers the provider answers.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Switch
import android.app.Application
import android.database.ContentObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class SettingsAppTest {
    /**
     * A getter, so each use fetches the current test's Application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun call(method: String, extras: Bundle? = null) = app.contentResolver.call(StatusProvider.URI, method, null, extras)

    /**
     * Collects every Switch under the window, keyed by its tag, which holds the setting key; a
     * Switch whose tag is not a String makes the cast throw.
     */
    private fun switches(activity: MainActivity): Map<String, Switch> {
        val out = LinkedHashMap<String, Switch>()
        fun walk(v: android.view.View) {
            if (v is Switch) out[v.tag as String] = v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    @Test
    fun screenListsEverySwitchWithDefaultsAndClickStoresAndAnnounces() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = switches(activity)
        // The expected switch count, written as a sum of four numbers that comes to 42.
        assertEquals(6 + 13 + 22 + 1, rows.size)
        // Each default key needs a switch showing its default value; a missing switch makes
        // getValue throw.
        SettingsMigration.defaults.forEach { (key, value) -> assertEquals(key, value, rows.getValue(key).isChecked) }
        var announced = false
        // Records whether the provider announces a change on its URI after the click.
        app.contentResolver.registerContentObserver(StatusProvider.URI, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { announced = true }
        })
        // block_ads starts on, so the click turns it off and should store false.
        rows.getValue("block_ads").performClick()
        assertEquals(false, call("settings")!!.getBoolean("block_ads"))
        assertTrue(announced)
    }

    @Test
    fun setBroadcastSetsKeyAndMissingValueMeansTrue() {
        app.sendBroadcast(Intent("io.github.norvivan.yandexgopatcher.SET").putExtra("key", "maps_weather").putExtra("value", false))
        shadowOf(Looper.getMainLooper()).idle()
        // The read's default is true, so getting false proves the value was stored and not
        // defaulted.
        assertEquals(false, call("settings")!!.getBoolean("maps_weather", true))
        // Without a value extra the key is set to true; the read's default of false proves it.
        app.sendBroadcast(Intent("io.github.norvivan.yandexgopatcher.SET").putExtra("key", "maps_weather"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, call("settings")!!.getBoolean("maps_weather", false))
    }

    @Test
    fun providerCallsRoundTrip() {
        // report stores the version and lines, keeping one copy of a repeated line; calls are kept
        // as given.
        call("report", Bundle().apply {
            putString("targetVersion", "42")
            putStringArrayList("lines", arrayListOf("OK hook: a", "OK hook: a"))
            putStringArrayList("calls", arrayListOf("CALL a x2"))
        })
        val status = call("status")!!
        assertEquals("42", status.getString("targetVersion"))
        assertEquals(listOf("OK hook: a"), status.getStringArrayList("lines"))
        assertEquals(listOf("CALL a x2"), status.getStringArrayList("calls"))
        // Dumps are stored by key, read back with getdump and listed with listdumps.
        call("savedump", Bundle().apply { putString("key", "dump_x"); putString("dump", "{}") })
        assertEquals("{}", call("getdump", Bundle().apply { putString("key", "dump_x") })!!.getString("dump"))
        assertEquals(listOf("dump_x"), call("listdumps")!!.getStringArrayList("keys"))
        // saveservices lowercases the list and keeps only service ids, so
        // Eats,click_action,ab,lavka becomes eats,lavka.
        call("saveservices", Bundle().apply { putString("list", "Eats,click_action,ab,lavka") })
        assertEquals("eats,lavka", call("getservices")!!.getString("list"))
        // cleardebug empties the recorded calls.
        call("cleardebug")
        assertTrue(call("status")!!.getStringArrayList("calls")!!.isEmpty())
    }

    @Test
    fun providerAnswersOnlyThisAppAndTheScopedApps() {
        // Uid 20001 belongs to an unrelated package and 20002 to the taxi target.
        shadowOf(app.packageManager).setPackagesForUid(20001, "com.other.app")
        shadowOf(app.packageManager).setPackagesForUid(20002, Prefs.TARGET)
        ShadowBinder.setCallingUid(20001)
        // An unrelated caller gets null from every method, and its set is ignored: block_ads still
        // reads true below.
        assertNull(call("set", Bundle().apply { putString("key", "block_ads"); putString("value", "false") }))
        assertNull(call("settings"))
        ShadowBinder.setCallingUid(20002)
        assertEquals(true, call("settings")!!.getBoolean("block_ads"))
    }
}
