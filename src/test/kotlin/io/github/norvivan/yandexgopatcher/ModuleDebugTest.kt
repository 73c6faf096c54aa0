/*
 * Turns on debug_mode through the provider, loads ModuleMain for the taxi app and hands it the
 * Application. It then calls the hooked f.n until the provider's status shows recorded calls. It
 * checks that the status has both the settings=loaded line and a call entry for f#n.
 */
package io.github.norvivan.yandexgopatcher

import android.app.Application
import android.app.Instrumentation
import android.os.Bundle
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleDebugTest {
    @Test
    fun debugPublishingReachesProviderStatusWithLinesAndCalls() {
        val app: Application = RuntimeEnvironment.getApplication()
        fun call(method: String, extras: Bundle? = null) = app.contentResolver.call(StatusProvider.URI, method, null, extras)
        // Set before the module starts, so the settings it loads already have debug mode on.
        call("set", Bundle().apply { putString("key", "debug_mode"); putString("value", "true") })
        val module = ModuleMain()
        module.onPackageLoaded(XposedModule.PackageLoadedParam(Prefs.TARGET, javaClass.classLoader!!))
        // Acts as the system creating the Application; the module's hook on this call starts
        // loading settings.
        module.invoke(Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java), Instrumentation(), app)
        val target = ru.yandex.taxi.banners.f()
        val deadline = System.currentTimeMillis() + 8000
        var status = call("status")!!
        // Publishing runs in the background, so n is called again every 200 ms until the calls
        // list is non-empty or 8 s pass.
        while (System.currentTimeMillis() < deadline && status.getStringArrayList("calls")!!.isEmpty()) {
            module.invoke(target.javaClass.getDeclaredMethod("n"), target)
            Thread.sleep(200)
            status = call("status")!!
        }
        assertTrue(status.getStringArrayList("lines")!!.contains("settings=loaded"))
        assertTrue(status.getStringArrayList("calls")!!.any { it.startsWith("CALL ru.yandex.taxi.banners.f#n") })
    }
}
