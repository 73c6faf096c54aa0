/*
 * Finds the floating suggestion view, its item and chat-item types, and the discovery row that
 * holds that view, by class name plus structural checks, and stops with nothing hooked if a
 * required piece fails to match. It then hooks up to three methods. The row's no-argument View
 * getter hides the button it returns. The suggestion view's list setter receives a filtered list
 * when the view sits under the row. The row's update method hides the whole row, or the quick
 * button, after the original runs. The flags "maps_home_recommendations" and "maps_chat_ai" are
 * read on each hooked call, so a change applies from the next call.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import android.os.Parcelable
import android.view.View
import android.view.ViewParent
import android.widget.FrameLayout
import java.lang.reflect.Modifier

internal object MapsHomeSuggestHooks {
    private const val FLOATING = "ru.yandex.yandexmaps.suggest.floating.FloatingSuggestView"
    private const val ITEM = "ru.yandex.yandexmaps.suggest.floating.FloatingSuggestItem"
    private const val CHAT = "$ITEM\$ChatAi"
    private const val OWNER = "ru.yandex.yandexmaps.tabnavigation.internal.discovery.shutter.items.TabNavigationDiscoverySuggestView"

    fun install(loader: ClassLoader) {
        // The item type must be an interface, and the chat type must implement both it and
        // Parcelable; an early return here leaves the app unhooked.
        val item = XDyn.findClassMatching(loader, arrayOf(ITEM)) { it.isInterface } ?: return
        val chat = XDyn.findClassMatching(loader, arrayOf(CHAT)) {
            item.isAssignableFrom(it) && Parcelable::class.java.isAssignableFrom(it)
        } ?: return
        // The row must be a FrameLayout with exactly one field of the floating view type and a
        // constructor taking only a Context. The one-field check keeps the single() call below
        // from throwing.
        val owner = XDyn.findClassMatching(loader, arrayOf(OWNER)) { type ->
            FrameLayout::class.java.isAssignableFrom(type) &&
                type.declaredFields.count { it.type.name == FLOATING } == 1 &&
                type.declaredConstructors.any {
                    it.parameterTypes.contentEquals(arrayOf(Context::class.java))
                }
        } ?: return
        // The class of that field becomes the suggestion view class, and it must itself be a
        // FrameLayout.
        val suggestView = owner.declaredFields
            .single { it.type.name == FLOATING }.type
            .takeIf(FrameLayout::class.java::isAssignableFrom) ?: return
        // This lookup has no early return, so when it finds nothing only the list-filter hook is
        // skipped.
        val setSuggest = HookMethodSignatures.resolveUnique(suggestView) { method ->
            !Modifier.isStatic(method.modifiers) &&
                method.returnType == Void.TYPE &&
                method.parameterTypes.contentEquals(arrayOf(List::class.java))
        }
        // Required: a non-static, non-synthetic void method taking one argument. That argument's
        // type must declare a no-argument List getter and a no-argument getter returning
        // UXTraceFeatureStage.
        val tryUpdate = HookMethodSignatures.resolveUnique(owner) { method ->
            !Modifier.isStatic(method.modifiers) &&
                !method.isSynthetic &&
                method.returnType == Void.TYPE &&
                method.parameterCount == 1 &&
                method.parameterTypes[0].declaredMethods.any {
                    it.parameterCount == 0 && it.returnType == List::class.java
                } &&
                method.parameterTypes[0].declaredMethods.any {
                    it.parameterCount == 0 && it.returnType.name == "ru.yandex.yandexmaps.multiplatform.ux.trace.api.UXTraceFeatureStage"
                }
        } ?: return
        // Optional: when it is null, both quick-button paths are skipped.
        val quickButtons = HookMethodSignatures.resolveUnique(owner) { method ->
            !Modifier.isStatic(method.modifiers) &&
                method.parameterCount == 0 &&
                method.returnType == View::class.java
        }
        // Reached only after every required piece has resolved, so the report names the update
        // method that is actually hooked.
        XDyn.report.add("MAPS home quick suggestions: ${XDyn.methodKey(tryUpdate)}")
        quickButtons?.let { method ->
            XDyn.withGroup("maps_chat_ai") {
                XDyn.hook(method) {
                    // The original runs first so the button exists, and its return value is passed
                    // back unchanged.
                    val value = it.proceed()
                    val view = value as? View
                    // A hit is counted only when the visibility really changes, so repeat calls on
                    // a hidden button add nothing.
                    if (view != null && view.visibility != View.GONE) {
                        view.visibility = View.GONE
                        XDyn.hit("EFFECT/maps_chat_ai/quick_button_hidden")
                    }
                    value
                }
            }
        }
        if (setSuggest != null) {
            XDyn.hook(setSuggest) { chain ->
                val view = chain.thisObject as? View ?: return@hook chain.proceed()
                // Only filter suggestion views placed within a few levels under the discovery row.
                var parent: ViewParent? = view.parent
                var irremovable = false
                // Walks up to four ancestors and stops moving once the row is found. In view → p1
                // → row, the flag is set on the second pass and the last two passes do nothing.
                repeat(4) {
                    if (parent != null && !irremovable) {
                        if (owner.isInstance(parent)) irremovable = true else parent = parent?.parent
                    }
                }
                // Suggestion views used anywhere else get their list unchanged.
                if (!irremovable) return@hook chain.proceed()

                @Suppress("UNCHECKED_CAST")
                val values = chain.getArg(0) as? List<Any?> ?: return@hook chain.proceed()
                // The rules return null for a list with null or foreign entries, and that list
                // then passes through as is.
                val filtered = MapsHomeSuggestRules.filter(values, item, chat, XDyn.isEnabled("maps_home_recommendations"), XDyn.isEnabled("maps_chat_ai"))
                    ?: return@hook chain.proceed()
                // The argument is replaced only when the size changed. For example, three items
                // with one chat item, with only the chat flag on, gives two items passed on.
                if (filtered.size != values.size) {
                    XDyn.hit("EFFECT/maps_home_suggests/quick_buttons_hidden")
                    chain.proceed(arrayOf(filtered))
                } else {
                    chain.proceed()
                }
            }
        }
        XDyn.hook(tryUpdate) { chain ->
            val value = chain.proceed()
            // This shadows the outer owner class and holds the row instance being updated.
            val owner = chain.thisObject as? View
            when {
                // The recommendations flag takes precedence: the whole row is hidden, and the
                // quick-button branch is not reached.
                XDyn.isEnabled("maps_home_recommendations") && owner != null -> owner.takeIf {
                    it.visibility != View.GONE
                }?.also {
                    it.visibility = View.GONE
                    XDyn.hit("EFFECT/maps_home_suggests/row_hidden")
                }
                XDyn.isEnabled("maps_chat_ai") && quickButtons != null && owner != null ->
                    ((try {
                        quickButtons.invoke(owner)
                    } catch (e: ReflectiveOperationException) {
                        null
                    }) as? View)
                        ?.takeIf { it.visibility != View.GONE }?.also {
                            it.visibility = View.GONE
                            XDyn.hit("EFFECT/maps_chat_ai/quick_button_hidden_after_render")
                        }
            }
            value
        }
    }
}
