/*
 * Hides the chat AI buttons by finding a FrameLayout container that has both
 * getSearchLineContainer and getHeaderContainer, then taking its one-argument render method, whose
 * parameter type is the model. Inside the maps_chat_ai group it installs four hooks. The model
 * constructor and the model's ChatAiButtonConfig getter are hooked to give a null config. The
 * render method and the container's Context constructor are hooked to hide the button views
 * afterwards. The view ids are cached in cachedIds, which every hooked instance shares.
 */
package io.github.norvivan.yandexgopatcher

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import java.lang.reflect.Method
import java.lang.reflect.Modifier

object MapsChatAiHooks {
    fun renderer(type: Class<*>): Method? {
        // Each check returns null early, so only a FrameLayout with a (Context) constructor and
        // both View getters can yield a method; install uses a non-null result to accept a
        // candidate class.
        if (!FrameLayout::class.java.isAssignableFrom(type)) return null
        if (!type.declaredConstructors.any { it.parameterTypes.contentEquals(arrayOf(Context::class.java)) }) return null
        if (type.declaredMethods.none { it.name == "getSearchLineContainer" && it.parameterCount == 0 && it.returnType == View::class.java }) return null
        if (type.declaredMethods.none { it.name == "getHeaderContainer" && it.parameterCount == 0 && it.returnType == View::class.java }) return null
        // The render method is a non-static, non-synthetic void method whose single parameter type
        // has a ChatAiButtonConfig getter.
        return HookMethodSignatures.resolveUnique(type) {
            !Modifier.isStatic(it.modifiers) && !it.isSynthetic
                && it.parameterCount == 1 && it.returnType == Void.TYPE
                && chatConfigGetter(it.parameterTypes[0]) != null
        }
    }

    private fun chatConfigGetter(model: Class<*>): Method? =
        HookMethodSignatures.resolveUnique(model) {
            // The return type is matched by name, so the ChatAiButtonConfig class is never loaded
            // or referenced here.
            !Modifier.isStatic(it.modifiers) && it.parameterCount == 0 &&
                it.returnType.name == "ru.yandex.yandexmaps.tabnavigation.internal.discovery.shutter.items.ChatAiButtonConfig"
        }

    // Resolved view ids of the chat buttons, looked up once on first use.
    @Volatile private var cachedIds: IntArray? = null

    private fun hideChatAi(root: View) {
        // The lock is entered only while cachedIds is null, and it is checked again inside so that
        // renders racing on first use do not repeat the lookups.
        val ids = cachedIds ?: synchronized(this) {
            cachedIds ?: MapsChatAiTargets.ALL_CHAT_BUTTON_IDS
                .map { root.resources.getIdentifier(it, "id", "ru.yandex.yandexmaps") }
                .toIntArray().also { cachedIds = it }
        }
        var hidden = false
        for (viewId in ids) {
            // getIdentifier returns 0 for a name the package lacks, so any missing button variant
            // is skipped.
            if (viewId == 0) continue
            val v = root.findViewById<View>(viewId) ?: continue
            // Only a real change sets hidden. For example, a second render that finds all the
            // buttons already GONE records no hit.
            if (v.visibility != View.GONE) { v.visibility = View.GONE; hidden = true }
        }
        if (hidden) XDyn.hit("EFFECT/maps_chat_ai/buttons_hidden")
    }

    fun install(loader: ClassLoader) {
        // No match stops install before anything is hooked.
        val container = XDyn.findClassMatching(loader, arrayOf("b2g1", "a3g1", "defpackage.b2g1", "defpackage.a3g1")) { renderer(it) != null } ?: return
        val renderer = renderer(container) ?: return
        val ai = renderer.parameterTypes[0]
        val getConfig = chatConfigGetter(ai)
        val ctor = HookConstructorSignatures.resolveUnique(ai) { c ->
            c.parameterTypes.any { it.name == "ru.yandex.yandexmaps.tabnavigation.internal.discovery.shutter.items.ChatAiButtonConfig" }
        }
        // configIndex is -1 when no constructor was resolved, and then the constructor hook below
        // is not installed.
        val configIndex = ctor?.parameterTypes?.indexOfFirst {
            it.name == "ru.yandex.yandexmaps.tabnavigation.internal.discovery.shutter.items.ChatAiButtonConfig"
        } ?: -1
        XDyn.report += "MAPS signature chat AI: ${XDyn.methodKey(renderer)}"

        XDyn.withGroup("maps_chat_ai") {
            // Constructs the model without a chat button config.
            if (ctor != null && configIndex >= 0) XDyn.hook(ctor) { p ->
                if (p.getArg(configIndex) == null) return@hook p.proceed()
                XDyn.hit("EFFECT/maps_chat_ai/config_cleared_at_construction")
                // The args are copied, the config slot is set to null, and the call proceeds with
                // that array.
                val args = p.args.toTypedArray(); args[configIndex] = null; p.proceed(args)
            }
            getConfig?.let { method ->
                XDyn.report += "MAPS signature chat AI config: ${XDyn.methodKey(method)}"
                // The original getter is never run; callers always receive null.
                XDyn.hook(method) { XDyn.hit("EFFECT/maps_chat_ai/config_disabled"); null }
            }
            // The buttons are hidden after the original render finishes, so any visibility it sets
            // is overridden.
            XDyn.hook(renderer) { p -> p.proceed().also { (p.thisObject as? View)?.let { hideChatAi(it) } } }

            // Hide the buttons again once the container view has been constructed.
            HookConstructorSignatures.resolveUnique(container) { c -> c.parameterTypes.contentEquals(arrayOf(Context::class.java)) }?.let { containerCtor ->
                XDyn.hook(containerCtor) { p ->
                    p.proceed().also { (p.thisObject as? View)?.let { hideChatAi(it) } }
                }
            }
        }
    }
}
