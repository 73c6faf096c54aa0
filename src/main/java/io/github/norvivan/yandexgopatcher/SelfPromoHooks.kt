/*
 * Hides Plus, cashback and promo UI in the hooked app in two ways: regex rules, under the group
 * key "block_selfpromo", that a section filter can match against section and snippet ids, and
 * method hooks that apply installs against classes from the given loader. Each target is looked up
 * on its own, and the ?.also blocks skip it when the lookup gives null, so one absent class does
 * not stop the rest. Classes with short names such as "e" or "b" are picked by method shape rather
 * than by method name. The cashback holder can be found either by name or by a dex query.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Скрывает промо Яндекс Плюса, кэшбэка и связанные плашки.
 */
class SelfPromoHooks : HookGroup("block_selfpromo") {

    /**
     * Suffix groups such as (_[a-z0-9_]+)? cover both main_screen_promo and ids like
     * main_screen_promo_v2. The patterns starting with .* target ids that contain the word
     * anywhere.
     */
    override val filterRules: List<SectionFilter.Rule> = listOf(
        SectionFilter.Rule(
            "block_selfpromo",
            listOf(
                Regex("main_screen_promo(_[a-z0-9_]+)?"),
                Regex("plus(_[a-z0-9_]+)?_promo(_[a-z0-9_]+)?"),
                Regex(".*plus.*plaque.*"),
                Regex(".*plus_home.*"),
                Regex(".*yaplus.*"),
                Regex(".*cashback.*"),
                Regex(".*benefit.*"),
            ),
        ),
    )

    // Сниппеты с рекламными плашками (plus/cashback/benefit/promo/plaque).
    override val snippetRules: List<SectionFilter.Rule> = listOf(
        SectionFilter.Rule(
            "block_selfpromo",
            listOf(
                Regex(".*plus.*"),
                Regex(".*cashback.*"),
                Regex(".*benefit.*"),
                Regex(".*promo.*"),
                Regex(".*plaque.*"),
            ),
        ),
    )

    /**
     * The blocks do not depend on each other, so their order does not matter.
     */
    override fun apply(loader: ClassLoader) {
        // Промо-анимация лутбокса: глушим единственный нестатический void-метод без параметров.
        XDyn.findClass(loader, "com.yandex.go.lootbox.impl.domain.interactors.animation.e")?.also { c ->
            XDyn.hookUnique(c, "promo animation()", XDyn.DO_NOTHING) { m ->
                !Modifier.isStatic(m.modifiers) &&
                    m.returnType == Void.TYPE &&
                    m.parameterCount == 0
            }
        }

        // Уведомление о Плюсе: suspend-метод shouldShow(Map, ...) всегда возвращает false.
        XDyn.findClass(loader, "com.yandex.go.plus.notification.b")?.also { c ->
            XDyn.hookWhere(c, "shouldShow(Map)", XDyn.replace(false)) { m ->
                m.returnType == Any::class.java &&
                    m.parameterTypes.firstOrNull() == Map::class.java &&
                    HookMethodSignatures.isSuspend(m)
            }
        }

        // PlaqueView из SDK Плюса: все перегрузки show() не выполняются, а сама вьюха
        // скрывается при создании.
        XDyn.findClass(loader, "com.yandex.plus.plaquesdk.plaque.PlaqueView")?.also { c ->
            XDyn.hookAllMethods(c, "show", XDyn.DO_NOTHING)
            // Constructors are hooked as well as show, so instances are hidden from creation
            // onward and not only when show is called.
            XDyn.hookAllConstructors(c, XDyn.HIDE_VIEW_ON_CREATE)
        }

        // Плашки главного экрана: скрываем при создании и глушим render/applyVisibleState.
        sequenceOf(
            "com.yandex.go.mainscreen.superapp.impl.header.presentation.header.SuperappMainFloatingHeaderTopPlaqueView",
            "com.yandex.go.flex.main_screen.data.widgets.plaque.PlaqueWidgetItemView",
        ).forEach { fqn ->
            XDyn.findClass(loader, fqn)?.also { c ->
                XDyn.hookAllConstructors(c, XDyn.HIDE_VIEW_ON_CREATE)
                // render and applyVisibleState are silenced by name, so a class that lacks either
                // one just gets fewer hooks.
                XDyn.hookAllMethods(c, "render", XDyn.DO_NOTHING)
                XDyn.hookAllMethods(c, "applyVisibleState", XDyn.DO_NOTHING)
            }
        }

        // Эксперимент виджета Plus SDK: enabled() всегда возвращает false.
        XDyn.findClass(loader, "ru.yandex.taxi.cashback.experiments.PlusSdkWidgetExperiment")?.also { c ->
            XDyn.hookWhere(c, "enabled()Z", XDyn.replace(false)) { m ->
                m.returnType == Boolean::class.javaPrimitiveType &&
                    m.parameterTypes.isEmpty() &&
                    m.name != "equals"
            }
        }

        // Тизер кэшбэка: глушим attach() у холдера, найденного по имени или по сигнатуре в dex.
        val isAttach: (Method) -> Boolean = { method ->
            method.name in setOf("attach", "a") &&
                method.parameterTypes.isEmpty() &&
                method.returnType == Void.TYPE
        }
        // Known class names are tried first. The DexFinder query is the fallback: a class in the
        // package "ru.yandex.taxi.cashback.view" with a no-arg void method that constructs
        // CashbackTeaserViewHolder$attach$1. isAttach accepts both "attach" and "a" so that it
        // fits either naming.
        XDyn.findClassAdaptive(
            loader,
            DexFinder.ClassQuery(
                id = "go_cashback_view_holder",
                packagePrefix = "ru.yandex.taxi.cashback.view",
                methods = listOf(
                    DexFinder.MethodQuery(
                        paramCount = 0,
                        returnType = "V",
                        invokedMethods = setOf(
                            DexFinder.DexMethodCall(
                                declaringClass = "ru.yandex.taxi.cashback.view.CashbackTeaserViewHolder\$attach\$1",
                                methodName = "<init>",
                            ),
                        ),
                    ),
                ),
            ),
            fallbackAliases = arrayOf(
                "ru.yandex.taxi.cashback.view.CashbackTeaserViewHolder",
                "ru.yandex.taxi.cashback.view.a",
            ),
            signature = { actual ->
                val lambda = HookClassCandidates.resolve(
                    loader,
                    arrayOf("ru.yandex.taxi.cashback.view.CashbackTeaserViewHolder\$attach\$1"),
                )?.type
                HookMethodSignatures.hasUnique(actual, isAttach) &&
                    if (actual.simpleName == "CashbackTeaserViewHolder") {
                        // A class with the readable name only needs a single attach-shaped method.
                        true
                    } else {
                        // A class with a short name such as "a" must also be the first constructor
                        // parameter of the attach$1 lambda, which ties it to that lambda. If the
                        // lambda cannot be resolved, the chain yields null and the candidate is
                        // rejected.
                        lambda
                            ?.declaredConstructors
                            ?.any { ctor -> ctor.parameterTypes.firstOrNull() == actual } == true
                    }
            },
        ) { holder ->
            val attach = HookMethodSignatures.resolveUnique(holder, isAttach)
            // resolveUnique can still return null here, and then no hook is installed.
            if (attach != null) {
                XDyn.hook(attach, XDyn.DO_NOTHING)
            }
        }

        // Бейдж Плюса в DivKit скрывается при создании.
        XDyn.findClass(loader, "com.ybsdk.feature.divkit.internal.ui.DivCustomPlusBadgeView")?.also { c ->
            XDyn.hookAllConstructors(c, XDyn.HIDE_VIEW_ON_CREATE)
        }
    }
}
