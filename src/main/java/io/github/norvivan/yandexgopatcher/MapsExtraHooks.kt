/*
 * Installs runtime hooks into the Maps code loaded by the given class loader to hide a taxi ad
 * banner, promo coupon notifications, navigation rubric lists and blocks, a Troika tab in the
 * transport card and discovery idea cards, and to record debug observations. Each install function
 * finds classes by candidate names plus a structural predicate through XDyn.findClassMatching,
 * then resolves a getter or constructor, and returns without hooking when a required piece is
 * missing. Found signatures go to XDyn.report, and hooks are registered inside an XDyn.withGroup
 * block named after the feature. Each hook calls the original through chain and then passes its
 * result through or replaces it with a filtered or empty value, counting effects with XDyn.hit.
 * The object keeps no state of its own, so the install functions do not depend on each other's
 * call order.
 */
package io.github.norvivan.yandexgopatcher

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType

object MapsExtraHooks {
    fun installTaxi(classLoader: ClassLoader) {
        // The controller must expose both ViewGroup properties through Kotlin getters; if no class
        // fits, the whole taxi install is skipped.
        val controller = XDyn.findClassMatching(
            classLoader,
            "ru.yandex.yandexmaps.multiplatform.taxi.api.ui.maintab.TaxiMainCardController",
        ) { clazz ->
            MapsExtraSignatures.kotlinPropertyGetter(clazz, "taxiAdsBannerContainer", ViewGroup::class.java) != null &&
                MapsExtraSignatures.kotlinPropertyGetter(clazz, "orderContainer", ViewGroup::class.java) != null
        } ?: return
        // The match predicate already found this getter on the chosen class, so the class search
        // decides whether this line returns early.
        val getBanner = MapsExtraSignatures.kotlinPropertyGetter(controller, "taxiAdsBannerContainer", ViewGroup::class.java)
            ?: return
        // Optional renderer: an instance method returning void whose single parameter type has one
        // of the two listed simple names; when it is not resolved, its hook is simply not
        // installed.
        val showAds = HookMethodSignatures.resolveUnique(controller) { method ->
            method.parameterCount == 1 && method.returnType == Void.TYPE &&
                method.parameterTypes[0].name.substringAfterLast('.') in setOf("pxg1", "oyg1")
        }
        // One predicate serves both the class search and the method lookup, so the class is
        // accepted only when the same method shape can later be resolved on it.
        val isBannerView = { method: Method ->
            method.returnType == Void.TYPE && method.parameterTypes.contentEquals(arrayOf<Class<*>>(Any::class.java)) &&
                !Modifier.isStatic(method.modifiers)
        }
        // The banner view class must extend FrameLayout, have a three-argument constructor and
        // exactly one method matching isBannerView; it stays optional, so a miss only drops the
        // bind hook.
        val bannerViewClass = XDyn.findClassMatching(
            classLoader,
            "rt8",
            "defpackage.rt8",
        ) { clazz ->
            FrameLayout::class.java.isAssignableFrom(clazz) &&
                clazz.declaredConstructors.any { it.parameterCount == 3 } &&
                HookMethodSignatures.hasUnique(clazz, isBannerView)
        }
        val bindBannerData = bannerViewClass?.let { clazz -> HookMethodSignatures.resolveUnique(clazz, isBannerView) }
        // Report lines name the resolved members, and only those found are listed.
        XDyn.report.add("MAPS signature taxi banner: ${XDyn.methodKey(getBanner)}")
        if (showAds != null) XDyn.report.add("MAPS signature taxi renderer: ${XDyn.methodKey(showAds)}")
        if (bindBannerData != null) XDyn.report.add("MAPS signature taxi banner view: ${XDyn.methodKey(bindBannerData)}")
        XDyn.withGroup("maps_taxi") {
            // Hooking the getter collapses the container on every read, so code that fetches it to
            // insert an ad receives an already hidden, empty view.
            XDyn.hook(getBanner) { chain ->
                val result = chain.proceed()
                hideTaxiBanner(result)
                result
            }
            if (showAds != null) {
                XDyn.hook(showAds) { chain ->
                    val result = chain.proceed()
                    // After the renderer runs, the container is fetched again from the same
                    // controller and hidden, because the renderer may have made it visible or
                    // added children; runCatching keeps a reflection failure from breaking the
                    // rendered result.
                    runCatching { chain.thisObject?.let { hideTaxiBanner(getBanner.invoke(it)) } }
                    result
                }
            }
            if (bindBannerData != null) {
                // This hook never calls proceed, so the original bind method is skipped entirely
                // and null stands in for its void result.
                XDyn.hook(bindBannerData) { chain ->
                    (chain.thisObject as? ViewGroup)?.let { banner ->
                        banner.removeAllViews()
                        banner.visibility = View.GONE
                        // The params object is assigned back to the view because changing height
                        // on it alone does not make Android lay the view out again; the
                        // reassignment is skipped when the height is already zero.
                        banner.layoutParams?.let { params ->
                            if (params.height != 0) {
                                params.height = 0
                                banner.layoutParams = params
                            }
                        }
                    }
                    // Counted on every call, even when the receiver is not a ViewGroup and nothing
                    // was changed.
                    XDyn.hit("EFFECT/maps_taxi/ad_banner_suppressed")
                    null
                }
            }
        }
    }

    /**
     * Null or non-ViewGroup values are ignored. Every step checks the current state first, so a
     * container that is already GONE, zero high and empty is left untouched and records no hit;
     * for example a second call on the same container changes nothing.
     */
    private fun hideTaxiBanner(value: Any?) {
        val banner = value as? ViewGroup ?: return
        var changed = false
        if (banner.visibility != View.GONE) {
            banner.visibility = View.GONE
            changed = true
        }
        banner.layoutParams?.let { params ->
            if (params.height != 0) {
                params.height = 0
                banner.layoutParams = params
                changed = true
            }
        }
        if (banner.childCount > 0) {
            banner.removeAllViews()
            changed = true
        }
        if (changed) XDyn.hit("EFFECT/maps_taxi/ad_container_hidden")
    }

    fun installNotifications(classLoader: ClassLoader) {
        // The model class is accepted on its package prefix alone, so the fixed name is what
        // really selects it.
        val model = XDyn.findClassMatching(
            classLoader,
            "ru.yandex.yandexmaps.multiplatform.notifications.internal.network.NotificationNetworkModel",
        ) { clazz ->
            clazz.name.startsWith("ru.yandex.yandexmaps.multiplatform.notifications.internal.network.")
        } ?: return
        val metadata = XDyn.findClassMatching(
            classLoader,
            "ru.yandex.yandexmaps.multiplatform.config.cache.camera.dependent.api.CameraDependentConfigMetadata",
        ) { clazz -> clazz.name.endsWith(".CameraDependentConfigMetadata") } ?: return
        // The response class is accepted only when a notifications getter exists whose signature
        // matches the model and metadata classes.
        val response = XDyn.findClassMatching(
            classLoader,
            "ru.yandex.yandexmaps.multiplatform.notifications.internal.network.NotificationsNetworkResponse",
        ) { clazz -> MapsExtraSignatures.notificationsGetter(clazz, model, metadata) != null } ?: return
        val getNotifications = MapsExtraSignatures.notificationsGetter(response, model, metadata) ?: return
        // The nested Type class must be an enum with the COUPONS, EMERGENCY_MAIN_SCREEN and
        // DISCOVERY constants; for a non-enum, enumConstants is null, the set falls back to empty
        // and the check fails.
        val type = XDyn.findClassMatching(classLoader, "${model.name}\$Type") { clazz ->
            clazz.enumConstants?.filterIsInstance<Enum<*>>()?.map(Enum<*>::name)?.toSet().orEmpty().let { values ->
                clazz.isEnum && "COUPONS" in values && "EMERGENCY_MAIN_SCREEN" in values && "DISCOVERY" in values
            }
        } ?: return
        val getTypes = MapsExtraSignatures.kotlinPropertyGetter(model, "types", List::class.java) ?: return
        // The model must declare a List field whose single generic argument is exactly the Type
        // enum, read from the field's declared generic signature; otherwise nothing is hooked.
        val hasSingleTypeList = model.declaredFields.any { field ->
            field.type == List::class.java &&
                ((field.genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull() === type)
        }
        if (!hasSingleTypeList) return
        XDyn.report.add("MAPS signature notifications: ${XDyn.methodKey(getNotifications)}")
        XDyn.report.add("MAPS signature notification types: ${XDyn.methodKey(getTypes)}")
        XDyn.withGroup("maps_notifications") {
            XDyn.hook(getNotifications) { chain ->
                val value = chain.proceed()
                // Filtering runs only when the list is classified as MATCHING for the model class;
                // for any other shape the original value is returned unchanged.
                val shape = MapsListRules.classify(value, model)
                // OBSERVE hits are recorded only in debug mode, while EFFECT hits below are always
                // recorded.
                if (XDyn.isDebugEnabled) {
                    XDyn.hit("OBSERVE/maps_notifications/${shape.name.lowercase()}")
                }
                if (shape == MapsListRules.Shape.MATCHING) {
                    // A null result from filterCoupons means nothing needs removing, and the
                    // original list is returned.
                    MapsNotificationRules.filterCoupons(value, model, type, getTypes)?.let { filtered ->
                        XDyn.hit("EFFECT/maps_notifications/promo_coupons_hidden")
                        return@hook filtered
                    }
                }
                value
            }
        }
    }

    fun installNavigationRubrics(classLoader: ClassLoader) {
        // The rubric class is picked by one of two simple names plus a constructor of at least
        // four parameters whose first is the Text model.
        val rubric = XDyn.findClassMatching(
            classLoader,
            "ini0",
            "zni0",
            "defpackage.ini0",
            "defpackage.zni0",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("ini0", "zni0") &&
                clazz.declaredConstructors.any { ctor ->
                    ctor.parameterCount >= 4 && ctor.parameterTypes[0].name ==
                        "ru.yandex.yandexmaps.multiplatform.core.models.Text"
                }
        } ?: return
        val calculator = XDyn.findClassMatching(
            classLoader,
            "xni0",
            "gni0",
            "defpackage.xni0",
            "defpackage.gni0",
        ) { clazz -> MapsExtraSignatures.navigationRubricsGetter(clazz, rubric) != null } ?: return
        val getRubrics = MapsExtraSignatures.navigationRubricsGetter(calculator, rubric) ?: return
        // The adapter constructor that takes exactly one ArrayList is hooked only to observe what
        // list it is given.
        val createAdapter = HookConstructorSignatures.resolveUnique(calculator) { ctor ->
            ctor.parameterTypes.contentEquals(arrayOf(ArrayList::class.java))
        } ?: return
        // Optional delegate: one constructor with a single parameter of a listed simple name and
        // one void three-argument instance method taking Object first and a List-compatible third;
        // only the constructor is hooked.
        val delegate = XDyn.findClassMatching(
            classLoader,
            "ru.yandex.yandexmaps.services.navi.service_shutter.delegates.c",
        ) { clazz ->
            HookConstructorSignatures.resolveUnique(clazz) { ctor ->
                ctor.parameterCount == 1 && ctor.parameterTypes[0].name.substringAfterLast('.') in setOf("oy00", "dz00")
            } != null && HookMethodSignatures.hasUnique(clazz) { method ->
                !Modifier.isStatic(method.modifiers) && method.returnType == Void.TYPE &&
                    method.parameterCount == 3 && method.parameterTypes[0] === Any::class.java &&
                    List::class.java.isAssignableFrom(method.parameterTypes[2])
            }
        }
        val createDelegate = delegate?.let { clazz ->
            HookConstructorSignatures.resolveUnique(clazz) { ctor ->
                ctor.parameterCount == 1 && ctor.parameterTypes[0].name.substringAfterLast('.') in setOf("oy00", "dz00")
            }
        }

        XDyn.report.add("MAPS signature navigation rubrics: ${XDyn.methodKey(getRubrics)}")
        XDyn.withGroup("maps_categories") {
            // Observe only: the constructor result is passed through and a hit is recorded in
            // debug mode.
            createDelegate?.let { XDyn.hook(it) { chain -> chain.proceed().also { if (XDyn.isDebugEnabled) XDyn.hit("OBSERVE/maps_categories/delegate_created") } } }
            XDyn.hook(createAdapter) { chain ->
                val result = chain.proceed()
                // Argument 0 is the ArrayList handed to the constructor, classified against the
                // rubric class.
                if (XDyn.isDebugEnabled) XDyn.hit("OBSERVE/maps_categories/grid_created_${MapsListRules.classify(chain.getArg(0), rubric).name.lowercase()}")
                result
            }
            XDyn.hook(getRubrics) { chain ->
                val value = chain.proceed()
                val shape = MapsListRules.classify(value, rubric)
                if (XDyn.isDebugEnabled) XDyn.hit("OBSERVE/maps_categories/${shape.name.lowercase()}")
                // When the rubric list matches, the whole list is replaced by an empty one rather
                // than filtered item by item.
                if (shape == MapsListRules.Shape.MATCHING) {
                    XDyn.hit("EFFECT/maps_categories/navigation_rubrics_hidden")
                    emptyList<Any>()
                } else value
            }
        }
    }

    fun installBduiNavigationRubrics(classLoader: ClassLoader) {
        // The holder class must implement an interface and declare a static field of its own type
        // plus a static String field.
        val bluePrintHolder = XDyn.findClassMatching(
            classLoader,
            "sni0",
            "bni0",
            "defpackage.sni0",
            "defpackage.bni0",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("sni0", "bni0") &&
                clazz.interfaces.isNotEmpty() &&
                clazz.declaredFields.any { field -> Modifier.isStatic(field.modifiers) && field.type == clazz } &&
                clazz.declaredFields.any { field -> Modifier.isStatic(field.modifiers) && field.type == String::class.java }
        } ?: return
        // The block interface is whichever listed interface the holder implements, tying the
        // builder search below to the holder.
        val blockInterface = XDyn.findClassMatching(
            classLoader,
            "veg0",
            "deg0",
            "defpackage.veg0",
            "defpackage.deg0",
        ) { clazz -> clazz.isInterface && clazz.isAssignableFrom(bluePrintHolder) } ?: return
        // The builder needs one constructor taking exactly the block interface and one no-argument
        // instance method returning it; that method is resolved again as build.
        val builder = XDyn.findClassMatching(
            classLoader,
            "ra70",
            "ba70",
            "defpackage.ra70",
            "defpackage.ba70",
        ) { clazz ->
            HookConstructorSignatures.resolveUnique(clazz) { ctor ->
                ctor.parameterTypes.contentEquals(arrayOf(blockInterface))
            } != null && HookMethodSignatures.hasUnique(clazz) { method ->
                method.parameterCount == 0 && method.returnType == blockInterface && !Modifier.isStatic(method.modifiers)
            }
        } ?: return
        val build = HookMethodSignatures.resolveUnique(builder) { method ->
            method.parameterCount == 0 && method.returnType == blockInterface && !Modifier.isStatic(method.modifiers)
        } ?: return
        // The model must hold exactly one instance List field and be built from a Kotlin
        // ListBuilder, which is the constructor hooked below.
        val model = XDyn.findClassMatching(
            classLoader,
            "cpi0",
            "loi0",
            "defpackage.cpi0",
            "defpackage.loi0",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("cpi0", "loi0") &&
                clazz.declaredFields.count { field -> !Modifier.isStatic(field.modifiers) && field.type == List::class.java } == 1 &&
                HookConstructorSignatures.resolveUnique(clazz) { ctor ->
                    ctor.parameterCount == 1 && ctor.parameterTypes[0].name == "kotlin.collections.builders.ListBuilder"
                } != null
        } ?: return
        // The no-argument instance getter returning List is where blocks are removed.
        val getModels = HookMethodSignatures.resolveUnique(model) { method ->
            method.parameterCount == 0 && method.returnType == List::class.java && !Modifier.isStatic(method.modifiers)
        } ?: return
        val createModel = HookConstructorSignatures.resolveUnique(model) { ctor ->
            ctor.parameterCount == 1 && ctor.parameterTypes[0].name == "kotlin.collections.builders.ListBuilder"
        } ?: return
        // The shutter builder is optional and only observed.
        val shutter = XDyn.findClassMatching(
            classLoader,
            "ru.yandex.yandexmaps.services.navi.service_shutter.u",
        ) { clazz -> MapsExtraSignatures.rubricShutterBuilder(clazz, model) != null }
        val setupShutter = shutter?.let { MapsExtraSignatures.rubricShutterBuilder(it, model) }
        XDyn.report.add("MAPS signature BDUI rubrics: ${XDyn.methodKey(getModels)}")
        XDyn.withGroup("maps_categories") {
            // Records whether the shutter builder returned null or an object, in debug mode only.
            setupShutter?.let { XDyn.hook(it) { chain -> chain.proceed().also {
                if (XDyn.isDebugEnabled) {
                    XDyn.hit(
                        if (it == null) "OBSERVE/maps_categories/shutter_builder_null"
                        else "OBSERVE/maps_categories/shutter_builder_created",
                    )
                }
            } } }
            XDyn.hook(createModel) { chain ->
                val result = chain.proceed()
                if (XDyn.isDebugEnabled) {
                    // The ListBuilder argument is classified with the builder, build method and
                    // holder class to report its shape.
                    val shape = MapsBduiRubricRules.classify(chain.getArg(0), builder, build, bluePrintHolder)
                    XDyn.hit("OBSERVE/maps_categories/bdui_model_${shape.name.lowercase()}")
                }
                result
            }
            XDyn.hook(getModels) { chain ->
                val value = chain.proceed()
                // MapsBduiRubricRules.filter returns null when no block is removed, and the
                // original list is returned.
                MapsBduiRubricRules.filter(value, builder, build, bluePrintHolder)?.let { filtered ->
                    XDyn.hit("EFFECT/maps_categories/bdui_block_hidden")
                    return@hook filtered
                }
                value
            }
        }
    }

    /**
     * Observation only: the hook changes no value and records which upstream source fills the
     * rubric mode state.
     */
    fun installNavigationRubricModeObserver(classLoader: ClassLoader) {
        val getter = XDyn.findClassMatching(
            classLoader,
            "aw00",
            "lv00",
            "defpackage.aw00",
            "defpackage.lv00",
        ) { clazz -> clazz.name.substringAfterLast('.') in setOf("aw00", "lv00") && clazz.isInterface } ?: return
        val provider = XDyn.findClassMatching(
            classLoader,
            "yv00",
            "jv00",
            "defpackage.yv00",
            "defpackage.jv00",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("yv00", "jv00") &&
                clazz.interfaces.contains(getter) &&
                clazz.declaredFields.any { field -> Modifier.isStatic(field.modifiers) && field.type == clazz }
        } ?: return
        val listener = XDyn.findClassMatching(
            classLoader,
            "zv00",
            "kv00",
            "defpackage.zv00",
            "defpackage.kv00",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("zv00", "kv00") &&
                clazz.interfaces.contains(getter) &&
                HookConstructorSignatures.resolveUnique(clazz) { ctor -> ctor.parameterTypes.contentEquals(arrayOf(ArrayList::class.java)) } != null
        } ?: return
        // The state class is optional in the search, but its nine-argument constructor with the
        // getter interface at index 2, an int at index 6 and the garage confirmation model at
        // index 7 is required below.
        val state = XDyn.findClassMatching(
            classLoader,
            "q410",
            "a410",
            "defpackage.q410",
            "defpackage.a410",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("q410", "a410") &&
                HookConstructorSignatures.resolveUnique(clazz) { ctor ->
                    ctor.parameterCount == 9 && ctor.parameterTypes[2] === getter &&
                        ctor.parameterTypes[6] == Int::class.javaPrimitiveType &&
                        ctor.parameterTypes[7].name ==
                        "ru.yandex.yandexmaps.multiplatform.yandex.garage.api.models.GarageDeleteVehicleConfirmation"
                } != null &&
                HookMethodSignatures.hasUnique(clazz) { method ->
                    !Modifier.isStatic(method.modifiers) && method.parameterCount == 0 && method.returnType === getter
                }
        }
        // The constructor predicate repeats the one in the class search; when either the class or
        // the constructor is missing, the function returns.
        val createState = state?.let { clazz ->
            HookConstructorSignatures.resolveUnique(clazz) { ctor ->
                ctor.parameterCount == 9 && ctor.parameterTypes[2] === getter &&
                    ctor.parameterTypes[6] == Int::class.javaPrimitiveType &&
                    ctor.parameterTypes[7].name ==
                    "ru.yandex.yandexmaps.multiplatform.yandex.garage.api.models.GarageDeleteVehicleConfirmation"
            }
        } ?: return
        XDyn.report.add("MAPS signature rubric mode state: ${XDyn.methodKey(createState)}")
        XDyn.withGroup("maps_categories") {
            XDyn.hook(createState) { chain ->
                val result = chain.proceed()
                if (XDyn.isDebugEnabled) {
                    // Argument 2 is the getter-typed value, classified as coming from the
                    // provider, the listener or neither.
                    val upstream = MapsNaviRubricModeRules.classify(chain.getArg(2), getter, provider, listener)
                    XDyn.hit("OBSERVE/maps_categories/upstream_${upstream.name.lowercase()}")
                }
                result
            }
        }
    }

    fun installModernTransportCardTab(classLoader: ClassLoader) {
        // The modern tab base class is matched by name alone; the Troika and metro classes must be
        // subclasses of it.
        val modernTab = XDyn.findClassMatching(
            classLoader,
            "cwd0",
            "kvd0",
            "defpackage.cwd0",
            "defpackage.kvd0",
        ) { clazz -> clazz.name.substringAfterLast('.') in setOf("cwd0", "kvd0") } ?: return
        val troikaTab = XDyn.findClassMatching(
            classLoader,
            "bwd0",
            "jvd0",
            "defpackage.bwd0",
            "defpackage.jvd0",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("bwd0", "jvd0") &&
                modernTab.isAssignableFrom(clazz) &&
                clazz.declaredFields.any { it.type.name == "ru.yandex.yandexmaps.multiplatform.transport.card.api.TransportCardViewState" } &&
                clazz.declaredFields.any { it.type.name == "ru.yandex.yandexmaps.multiplatform.masstransit.tabbar.api.MassTransitTabTitleColor" }
        } ?: return
        // The metro tab class is only checked and reported, never hooked.
        val metroTab = XDyn.findClassMatching(
            classLoader,
            "awd0",
            "ivd0",
            "defpackage.awd0",
            "defpackage.ivd0",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("awd0", "ivd0") &&
                modernTab.isAssignableFrom(clazz) &&
                clazz.declaredFields.any { it.type.name == "ru.yandex.yandexmaps.multiplatform.core.models.Text" } &&
                clazz.declaredFields.any { it.type.name == "ru.yandex.yandexmaps.multiplatform.images.Image\$Uri" }
        } ?: return
        // The state class must expose a getter that returns the modern tabs list.
        val state = XDyn.findClassMatching(
            classLoader,
            "xvd0",
            "fvd0",
            "defpackage.xvd0",
            "defpackage.fvd0",
        ) { clazz ->
            clazz.name.substringAfterLast('.') in setOf("xvd0", "fvd0") &&
                MapsExtraSignatures.modernTransitTabsGetter(clazz, modernTab) != null
        } ?: return
        // The single-List constructor is hooked only to observe the incoming tabs in debug mode.
        val createState = HookConstructorSignatures.resolveUnique(state) { ctor ->
            ctor.parameterTypes.contentEquals(arrayOf<Class<*>>(List::class.java))
        } ?: return
        val getTabs = MapsExtraSignatures.modernTransitTabsGetter(state, modernTab) ?: return
        XDyn.report.add("MAPS signature modern transport Troika: ${XDyn.methodKey(getTabs)}")
        XDyn.withGroup("maps_transit") {
            XDyn.hook(createState) { chain ->
                val result = chain.proceed()
                if (XDyn.isDebugEnabled) {
                    XDyn.hit("OBSERVE/maps_transit/tab_state_${MapsModernTransitRules.classify(chain.getArg(0), modernTab, troikaTab).name.lowercase()}")
                }
                result
            }
            XDyn.hook(getTabs) { chain ->
                val result = chain.proceed()
                if (XDyn.isDebugEnabled) {
                    XDyn.hit("OBSERVE/maps_transit/tab_getter_${MapsModernTransitRules.classify(result, modernTab, troikaTab).name.lowercase()}")
                }
                // withoutTroika returns null when the list has no Troika tab to drop, so the
                // original result is returned.
                MapsModernTransitRules.withoutTroika(result, modernTab, troikaTab)?.let { filtered ->
                    XDyn.hit("EFFECT/maps_transit/modern_troika_tab_hidden")
                    return@hook filtered
                }
                result
            }
        }
        // The metro model is reported by class name only.
        XDyn.report.add("MAPS modern transport metro model: ${metroTab.name}")
    }

    fun installDiscoveryIdeas(classLoader: ClassLoader) {
        // The item class needs a constructor of at least ten parameters whose first is String and
        // second is List-compatible.
        val itemClass = XDyn.findClassMatching(
            classLoader,
            "ru.yandex.yandexmaps.multiplatform.discovery.shutter.network.api.DiscoveryShutterItem",
            "wrq",
            "defpackage.wrq",
        ) { clazz ->
            clazz.declaredConstructors.any { ctor ->
                ctor.parameterTypes.size >= 10 && ctor.parameterTypes[0] === String::class.java &&
                    List::class.java.isAssignableFrom(ctor.parameterTypes[1])
            }
        } ?: return
        val holder = XDyn.findClassMatching(
            classLoader,
            "wtq",
            "fuq",
            "defpackage.wtq",
            "defpackage.fuq",
        ) { clazz -> MapsExtraSignatures.discoveryItemsConstructor(clazz, itemClass) != null } ?: return
        val createHolder = MapsExtraSignatures.discoveryItemsConstructor(holder, itemClass) ?: return
        // The getter is optional; without it only the constructor hook hides items.
        val getItems = MapsExtraSignatures.discoveryItemsGetter(holder, itemClass)
        XDyn.report.add("MAPS signature discovery constructor: ${XDyn.methodKey(createHolder)}")
        XDyn.withGroup("maps_home_recommendations") {
            XDyn.hook(createHolder) { chain ->
                val items = chain.getArg(3) as? List<*>
                if (items != null && MapsListRules.canHideTypedItems(items, itemClass)) {
                    // The arguments are copied into a fresh array and index 3 is replaced with an
                    // empty list, so the object is built without cards.
                    val args = chain.args.toTypedArray()
                    args[3] = emptyList<Any>()
                    XDyn.hit("EFFECT/maps_ideas/discovery_state_cards_hidden")
                    chain.proceed(args)
                } else {
                    chain.proceed()
                }
            }
            if (getItems != null) {
                XDyn.report.add("MAPS signature discovery getter: ${XDyn.methodKey(getItems)}")
                XDyn.hook(getItems) { chain ->
                    val result = chain.proceed()
                    // Results that are not lists pass through untouched.
                    val items = result as? List<*> ?: return@hook result
                    // The list is emptied only when canHideTypedItems accepts it for the item
                    // class; otherwise the original items are returned.
                    if (MapsListRules.canHideTypedItems(items, itemClass)) {
                        XDyn.hit("EFFECT/maps_ideas/discovery_items_hidden")
                        emptyList<Any>()
                    } else {
                        items
                    }
                }
            }
        }
    }
}
