/*
 * Drops each notification whose type list holds only the promo type. It returns null when the
 * input is not a list, is empty, or holds null or foreign entries, when the types getter fails or
 * gives an unusable list, or when nothing was dropped.
 */
package io.github.norvivan.yandexgopatcher

import java.lang.reflect.Method

object MapsNotificationRules {
    const val PROMO_TYPE = "COUPONS"

    fun filterCoupons(value: Any?, model: Class<*>, typeEnum: Class<*>, typesGetter: Method): List<Any>? {
        val notifications = value as? List<*> ?: return null
        if (notifications.isEmpty() || notifications.any { it == null || !model.isInstance(it) }) return null
        var hasCoupon = false
        val visible = notifications.filterNotNull().filter { notification ->
            val types = try {
                // A return null from inside the filter lambda exits filterCoupons itself and
                // abandons the whole list, not just this notification.
                typesGetter.invoke(notification) as? List<*> ?: return null
            } catch (e: ReflectiveOperationException) {
                return null
            } catch (e: IllegalArgumentException) {
                return null
            }
            if (types.isEmpty() || types.any { it == null || !typeEnum.isInstance(it) }) return null
            // A notification is dropped only when every one of its types is the promo type.
            val couponsOnly = types.all { (it as? Enum<*>)?.name == PROMO_TYPE }
            // For example, types [COUPONS] are dropped and set the flag, while [COUPONS, X] are
            // kept.
            if (couponsOnly) hasCoupon = true
            !couponsOnly
        }
        // A list left unchanged yields null rather than a copy.
        return visible.takeIf { hasCoupon }
    }
}
