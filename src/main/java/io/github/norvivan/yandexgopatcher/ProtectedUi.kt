/*
 * Decides from a set of id strings whether a UI element must be kept. Scooter or minute payment
 * packages are kept first; otherwise any marketing token rejects, and what remains is kept only
 * for a Plus subscription flow.
 */
package io.github.norvivan.yandexgopatcher

internal object ProtectedUi {
    fun preserves(ids: Collection<String>): Boolean {
        if (ids.isEmpty()) return false

        // One id may satisfy both halves: "scooter_minute_pack" contains scooter and minute_pack,
        // so it is kept.
        val sharedScooterPayment = (ids.any {
            it.contains("scooter") || it.contains("самокат")
        } || ids.any {
            it.contains("minute") || it.contains("минут")
        }) && ids.any {
            it.contains("package") || it.contains("passes") ||
                it.contains("minute_pack") || it.contains("minute_bundle") ||
                it.contains("пакет")
        }
        if (sharedScooterPayment) return true

        // Runs after the payment check, so "scooter_package_promo" is still kept, while
        // "plus_subscription_banner" is rejected here despite naming a subscription.
        if (ids.any { id -> MARKETING_TOKENS.any { id.contains(it) } }) return false

        val subscriptionFlow = ids.any {
            it.contains("plus") || it.contains("yaplus") ||
                it.contains("плюс")
        } && ids.any {
            it.contains("subscription") || it.contains("subscribe") ||
                it.contains("membership") || it.contains("checkout") ||
                it.contains("manage_sub")
        }
        return subscriptionFlow
    }

    private val MARKETING_TOKENS = arrayOf(
        "banner", "advert", "ads_", "madv", "plaque", "promo", "upsell",
        "teaser", "communication", "cashback", "benefit", "notification",
        "lottery", "lootbox",
    )
}
