/*
 * Hooks app classes so the map searchbar views end up hidden, and hooks search-related suspend
 * calls and service opening to return fixed results or do nothing. It also supplies name rules for
 * sections and snippets. Each class is looked up by name and hooked only if found, so a missing
 * class is skipped without error.
 */
package io.github.norvivan.yandexgopatcher

import android.view.View
import io.github.libxposed.api.XposedInterface

/**
 * Hides the map searchbar and suggest / search snippets.
 */
class SearchHooks : HookGroup("block_search") {

    /**
     * Each regex covers one family of section names. For example, "superapp_bdui_search_main" fits
     * the first pattern and "search_bar" fits the second.
     */
    override val filterRules: List<SectionFilter.Rule> = listOf(
        SectionFilter.Rule(
            "block_search", listOf(
                Regex("superapp_(bdui_)?search(_[a-z0-9_]+)?"),
                Regex("search(_bar)?"),
                Regex("[a-z]*searchbar[a-z0-9_]*"),
                Regex("taxisuggestsbuilder"),
            )
        )
    )

    /**
     * The leading and trailing ".*" let a snippet name contain "suggest" or "search" anywhere.
     */
    override val snippetRules: List<SectionFilter.Rule> = listOf(
        SectionFilter.Rule("block_search", listOf(Regex(".*suggest.*"), Regex(".*search.*")))
    )

    /**
     * The original method runs first, and its result is returned unchanged. Only afterwards is the
     * view set to GONE.
     */
    private val hideView: XposedInterface.Hooker = XposedInterface.Hooker { chain ->
        val result = chain.proceed()
        // Errors from setting visibility are swallowed, so the hooked method still returns
        // normally. A receiver that is not a View is ignored.
        try {
            (chain.thisObject as? View)?.visibility = View.GONE
        } catch (e: Throwable) {
        }
        result
    }

    override fun apply(loader: ClassLoader) {
        XDyn.findClass(
            loader,
            "com.yandex.go.superapp.discovery.map.impl.ui.main.searchbar.views.SuperAppMapSearchbarView"
        )?.let { cls ->
            XDyn.hookAllConstructors(cls, hideView)
            // Besides construction, every attach and every render call also ends with the view set
            // to GONE.
            XDyn.hookAllMethods(cls, "onAttachedToWindow", hideView)
            XDyn.hookAllMethods(cls, "render", hideView)
        }

        // Match the suspend function by its service action parameter type and make it return null.
        XDyn.findClass(
            loader,
            "com.yandex.go.superapp.discovery.map.impl.experiments.v2.p"
        )?.let { cls ->
            XDyn.hookWhere(
                cls,
                "searchExperiment(SuperAppOpenServiceActionType)",
                XDyn.replace(null)
            ) { m ->
                m.parameterTypes.size == 2 &&
                    m.parameterTypes[0].simpleName == "SuperAppOpenServiceActionType" &&
                    HookMethodSignatures.isSuspend(m)
            }
        }

        // The predicate requires a void return and exactly one SuperAppOpenServiceActionType
        // parameter before the method is replaced with a no-op.
        XDyn.findClass(
            loader,
            "com.yandex.go.superapp.discovery.map.impl.data.repositories.state.a"
        )?.let { cls ->
            // Turn the void `open(SuperAppOpenServiceActionType)` into a no-op so
            // search service actions are not opened.
            XDyn.hookWhere(
                cls,
                "open(SuperAppOpenServiceActionType)V",
                XDyn.DO_NOTHING
            ) { m ->
                m.returnType == Void.TYPE &&
                    m.parameterTypes.size == 1 &&
                    m.parameterTypes[0].simpleName == "SuperAppOpenServiceActionType"
            }
        }

        // Each class is looked up independently, so one missing class does not stop the other from
        // being hooked. Only their constructors are hooked here.
        arrayOf(
            "com.yandex.go.superapp.searchbar.impl.ui.searchbar.SuperappSearchbarView",
            "com.yandex.go.superapp.searchbar.impl.ui.SuperappSearchbarContainerView",
        ).forEach { className ->
            XDyn.findClass(loader, className)?.let { cls -> XDyn.hookAllConstructors(cls, hideView) }
        }

        // This suspend lambda backs the searchbar visibility flow; returning false
        // keeps the searchbar hidden.
        XDyn.findClass(
            loader,
            "com.yandex.go.mainscreen.superapp.impl.foundation.data.repository.SuperappMainSearchbarInteropRepository\$isSearchbarVisibleFlow\$2"
        )?.let { cls ->
            XDyn.hookWhere(
                cls,
                "invokeSuspend",
                XDyn.replace(false)
            ) { m -> m.name == "invokeSuspend" }
        }
    }
}
