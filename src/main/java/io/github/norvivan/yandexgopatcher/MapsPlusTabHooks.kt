/*
 * Hides one bottom-bar tab in the maps app by hooking a method of the tab bar view. install picks
 * a LinearLayout subclass that has a List field and a constructor taking only a Context, then one
 * void method on it whose single parameter is the items model. After each call of that method, the
 * hook lets the original run, then walks the bar's children and sets GONE on any item whose label
 * passes MapsPlusTabRules. The hook is registered under the maps_plus group, and a report line
 * records the chosen method.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal object MapsPlusTabHooks {
    fun install(loader: ClassLoader) {
        val type = XDyn.findClassMatching(loader, arrayOf(OWNER), ::isCandidateClass)
        // If no class or no matching method is found, install returns without reporting or hooking
        // anything.
        val apply = type?.let {
            HookMethodSignatures.resolveUnique(it, ::isTabModelMethod)
        } ?: return
        XDyn.report.add("MAPS signature Plus bottom tab: ${XDyn.methodKey(apply)}")
        XDyn.withGroup("maps_plus") { hookTabBar(apply) }
    }

    private fun isCandidateClass(type: Class<*>): Boolean {
        if (!LinearLayout::class.java.isAssignableFrom(type)) return false
        val hasItems = type.declaredFields.any { it.type == List::class.java }
        val hasContextConstructor = type.declaredConstructors.any {
            it.parameterTypes.contentEquals(arrayOf(Context::class.java))
        }
        return hasItems && hasContextConstructor
    }

    /**
     * Accepts only a non-static, non-synthetic void method with one parameter whose type has an
     * ArrayList constructor and a parameterless method returning List.
     */
    private fun isTabModelMethod(method: Method): Boolean {
        if (Modifier.isStatic(method.modifiers) || method.isSynthetic ||
            method.returnType != Void.TYPE || method.parameterCount != 1
        ) return false
        val model = method.parameterTypes[0]
        val hasListConstructor = model.declaredConstructors.any {
            it.parameterTypes.contentEquals(arrayOf(ArrayList::class.java))
        }
        return hasListConstructor && model.declaredMethods.any {
            it.parameterCount == 0 && it.returnType == List::class.java
        }
    }

    /**
     * The original runs first so the items are laid out before they are inspected; its result is
     * returned unchanged.
     */
    private fun hookTabBar(apply: Method) = XDyn.hook(apply) { chain ->
        val result = chain.proceed()
        (chain.thisObject as? ViewGroup)?.let(::hidePlusTab)
        result
    }

    private fun hidePlusTab(barContainer: ViewGroup) {
        for (index in 0 until barContainer.childCount) {
            // Non-ViewGroup children and items already GONE are skipped, so repeated calls neither
            // re-hide an item nor record another hit.
            val item = barContainer.getChildAt(index) as? ViewGroup ?: continue
            if (item.visibility == View.GONE) continue
            val matches = ArrayList<View>(2)
            // findViewsWithText matches by containment and ignores case, so each found TextView is
            // rechecked against the exact trimmed label; an item whose text only contains the
            // label stays visible.
            item.findViewsWithText(matches, "Свои Плюсы", View.FIND_VIEWS_WITH_TEXT)
            val isPlusTab = matches.any { view ->
                view is TextView && MapsPlusTabRules.isPromotionTabLabel(view.text)
            }
            if (!isPlusTab) continue
            item.visibility = View.GONE
            XDyn.hit("EFFECT/maps_plus/promo_bottom_tab_hidden")
        }
    }

    private const val OWNER = "ru.yandex.yandexmaps.bottomtabbar.ui.BottomTabBarView"
}
