/*
 * The module entry that the hook framework creates from META-INF/xposed/java_init.list. For each
 * scoped app it installs that app's hooks; once the app has created its Application, it starts
 * XDyn.initializeAsync with it, so settings come from StatusProvider, later changes are observed,
 * and the classes still missing are looked up in the app's dex files.
 */
package io.github.norvivan.yandexgopatcher

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import io.github.libxposed.api.XposedModule

class ModuleMain : XposedModule() {
    override fun onPackageLoaded(param: PackageLoadedParam) {
        val loader = param.classLoader
        XDyn.xposed = this
        val onSettingsReady: (Context) -> Unit = when (param.packageName) {
            Prefs.TARGET -> {
                XDyn.resolveUnit(loader)
                val groups = listOf(AdsHooks(), SelfPromoHooks(), MarketplaceHooks(), RecommendationsHooks(), BottomSectionsHooks(), SearchHooks())
                SectionFilter.rules = groups.flatMap { it.filterRules }
                SectionFilter.snippetRules = groups.flatMap { it.snippetRules }
                groups.forEach { it.safeApply(loader) }
                // MainScreenFilterHooks installs nothing while SectionFilter has no rules, so it follows them.
                MainScreenFilterHooks.apply(loader)
                FlexContentHooks.apply(loader)
                fun(ctx: Context) = XDyn.retryMissingFromDex(ctx, loader)
            }
            Prefs.MAPS_TARGET -> {
                MapsHooks.apply(loader)
                FlexContentHooks.installAdSweep(maps = true)
                fun(ctx: Context) = MapsHooks.retryMissingFromDex(ctx, loader)
            }
            else -> return
        }
        // The app hands over its Application when it creates it; settings and reports need it.
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        XDyn.hook(onCreate) { chain ->
            chain.proceed().also { (chain.getArg(0) as? Application)?.let { XDyn.initializeAsync(it, onSettingsReady) } }
        }
    }
}
