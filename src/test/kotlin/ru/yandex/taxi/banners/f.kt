// A made-up class under a name the taxi app's AdsHooks look for; "n" says whether a banner shows.
package ru.yandex.taxi.banners

class f {
    fun n(): Boolean = true
}
