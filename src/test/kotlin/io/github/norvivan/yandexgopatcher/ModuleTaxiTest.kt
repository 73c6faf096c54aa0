/*
 * Runs ModuleMain through the framework's XposedModule. For the taxi app, the hook on f.n returns
 * false while block_ads is on and passes the real true through once it is set off. For the maps
 * app, exactly one hook sits on Activity.onResume: the ad sweep.
 */
package io.github.norvivan.yandexgopatcher

import android.app.Application
import android.app.Instrumentation
import android.os.Bundle
import io.github.libxposed.api.XposedModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleTaxiTest {
    @Test
    fun taxiHooksChangeTargetResultAndGroupOffPassesOriginal() {
        // Creates the module from the class named in java_init.list, as the framework would, so
        // that entry is checked too.
        val name = javaClass.classLoader!!.getResourceAsStream("META-INF/xposed/java_init.list")!!.bufferedReader().readLine().trim()
        val module = Class.forName(name).getDeclaredConstructor().newInstance() as XposedModule
        module.onPackageLoaded(XposedModule.PackageLoadedParam(Prefs.TARGET, javaClass.classLoader!!))
        val app: Application = RuntimeEnvironment.getApplication()
        module.invoke(Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java), Instrumentation(), app)
        val target = ru.yandex.taxi.banners.f()
        val n = target.javaClass.getDeclaredMethod("n")
        // block_ads is on by default, so the hook replaces n's true with false.
        assertEquals(false, module.invoke(n, target))
        app.contentResolver.call(StatusProvider.URI, "set", null, Bundle().apply { putString("key", "block_ads"); putString("value", "false") })
        val deadline = System.currentTimeMillis() + 5000
        // The module picks up the change through its observer in the background, so n is polled
        // for up to 5 s.
        while (module.invoke(n, target) != true && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(true, module.invoke(n, target))
    }

    @Test
    fun mapsEntryInstallsTheAdSweepOnActivityResume() {
        val module = ModuleMain()
        module.onPackageLoaded(XposedModule.PackageLoadedParam(Prefs.MAPS_TARGET, javaClass.classLoader!!))
        // The hook id is a prefix, then the class, then the method with its JVM descriptor.
        assertEquals(listOf("ygp/core/android.app.Activity#onResume()V"), module.hookIds(android.app.Activity::class.java.getDeclaredMethod("onResume")))
    }
}
