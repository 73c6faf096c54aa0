// A made-up shortcuts mapper under the name MainScreenFilterHooks hooks: ProductsScreenResponse -> List.
package com.yandex.go.shortcuts.impl.interactors

import com.yandex.go.shortcuts.dto.response.ProductsScreenResponse

class x {
    fun map(response: ProductsScreenResponse?): List<String> = listOf("taxi", "promo_carousel", "eats", "market", "drive")
}
