/*
 * Hides the eats service through the provider and starts ModuleMain for the taxi app. The hooked
 * shortcuts mapper must reduce its five ids to taxi and drive. The hooked Div2View.setData must
 * refuse data tagged with a rule-matched or hidden id and still bind taxi_main.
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
class ModuleSectionsTest {
    @Test
    fun sectionsMatchedByRulesOrHiddenServicesAreNotBoundAndLeaveMappedLists() {
        val app: Application = RuntimeEnvironment.getApplication()
        app.contentResolver.call(StatusProvider.URI, "set", null, Bundle().apply { putString("key", "svc_eats"); putString("value", "true") })
        val module = ModuleMain()
        module.onPackageLoaded(XposedModule.PackageLoadedParam(Prefs.TARGET, javaClass.classLoader!!))
        module.invoke(Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java), Instrumentation(), app)
        val mapper = com.yandex.go.shortcuts.impl.interactors.x()
        val map = mapper.javaClass.getDeclaredMethod("map", com.yandex.go.shortcuts.dto.response.ProductsScreenResponse::class.java)
        val deadline = System.currentTimeMillis() + 5000
        // Settings load in the background, so the mapped list is polled every 50 ms for up to 5 s
        // before the assertion.
        while (module.invoke(map, mapper, null) != listOf("taxi", "drive") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("taxi", "drive"), module.invoke(map, mapper, null))
        val view = com.yandex.div.core.view2.Div2View()
        val setData = view.javaClass.declaredMethods.single { it.name == "setData" }
        // The made-up setData always returns true, so false can only come from the hook turning
        // this tag away.
        assertEquals(false, module.invoke(setData, view, null, "promo_carousel_main"))
        assertEquals(false, module.invoke(setData, view, null, "eats"))
        assertEquals(true, module.invoke(setData, view, null, "taxi_main"))
    }
}
