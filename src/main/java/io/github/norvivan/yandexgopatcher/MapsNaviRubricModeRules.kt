package io.github.norvivan.yandexgopatcher

object MapsNaviRubricModeRules {
    enum class Mode { ABSENT, BDUI, NATIVE, UNKNOWN }

    /**
     * Null is absent, and a value outside the base type is unknown. BDUI is tested before native,
     * so a value of both types counts as BDUI.
     */
    fun classify(value: Any?, base: Class<*>, bdui: Class<*>, native: Class<*>): Mode = when {
        value == null -> Mode.ABSENT
        !base.isInstance(value) -> Mode.UNKNOWN
        bdui.isInstance(value) -> Mode.BDUI
        native.isInstance(value) -> Mode.NATIVE
        else -> Mode.UNKNOWN
    }
}
