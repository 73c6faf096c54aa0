/*
 * Plain unit tests, without Robolectric, of the rule code. They cover SettingsStore over an
 * in-memory file, SettingsMigration.normalize, SectionFilter's list and id matching,
 * FlexContentHooks' DivKit JSON pass, HookReturnTypes and ServiceCanonicalizer.
 */
package io.github.norvivan.yandexgopatcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A SettingsFile in memory: read throws while broken, delete empties it and clears the flag,
     * commit keeps the after map.
     */
    private class MemoryFile(var values: Map<String, *>, var broken: Boolean) : SettingsFile {
        override fun delete(): Boolean { values = emptyMap<String, Any?>(); broken = false; return true }
        override fun commit(before: Map<String, *>, after: Map<String, *>): Boolean { values = after; return true }
        override fun read(): Map<String, *> { check(!broken); return values }
    }

    @Test
    fun settingsStoreResetsBrokenFileToDefaultsAndAppliesChanges() {
        val file = MemoryFile(emptyMap<String, Any?>(), broken = true)
        val store = SettingsStore(file)
        // The first read fails, so access returns the defaults with reset = true.
        assertEquals(SettingsStore.Result(SettingsMigration.defaults, reset = true), store.access())
        // access with a pair applies that change and returns the new values; the next assertion
        // checks that commit wrote it to the file.
        assertEquals(false, store.access("block_ads" to false).values!!["block_ads"])
        assertEquals(false, file.values["block_ads"])
    }

    @Test
    fun migrationMovesLegacyKeysParsesLenientBooleansAndDropsUnknownServices() {
        // Input holds a legacy key, a padded upper-case boolean, a numeric one, an unreadable
        // value and an unknown service key.
        val out = SettingsMigration.normalize(
            mapOf("svc_pharma" to true, "block_ads" to " TRUE ", "maps_poi" to "0", "block_search" to "maybe", "svc_tap_x" to true),
        )
        assertEquals(true, out["svc_pharmacy"])
        assertFalse("svc_pharma" in out)
        assertEquals(true, out["block_ads"])
        assertEquals(false, out["maps_poi"])
        assertEquals(true, out["block_search"]) // unreadable: its default
        assertFalse("svc_tap_x" in out)
        // When both the legacy and the new key are present, the new key's value wins over the
        // legacy true.
        assertEquals(false, SettingsMigration.normalize(mapOf("svc_pharma" to true, "svc_pharmacy" to false))["svc_pharmacy"])
    }

    @Test
    fun sectionFilterDropsHiddenAndRuleMatchedSectionsButKeepsExemptOnes() {
        // Rules and hidden ids are shared state on the object, so the test resets both at its end.
        SectionFilter.rules = listOf(SectionFilter.Rule("block_ads", listOf(Regex("promo.*"))))
        SectionFilter.hiddenIds = setOf("eats")
        val kept = listOf("taxi")
        // A list with nothing to drop comes back as the same instance, not a copy.
        assertSame(kept, SectionFilter.filterList(kept))
        assertEquals(listOf("taxi"), SectionFilter.filterList(listOf("promo_x", "taxi", "eats")))
        // A hidden id is reported as service:<id>.
        assertEquals("service:eats", SectionFilter.matchesAny("eats"))
        // promo appears inside this id but not at its start, and the rule does not match it.
        assertNull(SectionFilter.matchesAny("dvizh_promo"))
        SectionFilter.rules = emptyList(); SectionFilter.hiddenIds = emptySet()
    }

    @Test
    fun processDivJsonObjectHidesAdNodeAndKeepsTheRest() {
        val doc = org.json.JSONObject(
            """{"card":{"log_id":"feed","states":[{"div":{"type":"container","items":[
            {"type":"image","image_url":"https://x/market-adv/1.png"},{"type":"text","text":"ok"}]}}]}}""",
        )
        // The image URL contains market-adv; the call reports a change and sets that node's
        // visibility to gone, leaving the text node as it was.
        assertTrue(FlexContentHooks.processDivJsonObject(doc))
        val items = doc.getJSONObject("card").getJSONArray("states").getJSONObject(0).getJSONObject("div").getJSONArray("items")
        assertEquals("gone", items.getJSONObject(0).optString("visibility"))
        assertEquals("", items.getJSONObject(1).optString("visibility"))
    }

    @Test
    fun hookReturnTypesAndServiceIds() {
        // accepts checks a value against a return type: false fits boolean, a Long does not fit
        // int, and nothing fits void.
        assertTrue(HookReturnTypes.accepts(java.lang.Boolean.TYPE, false))
        assertFalse(HookReturnTypes.accepts(java.lang.Integer.TYPE, 1L))
        assertFalse(HookReturnTypes.accepts(Void.TYPE, 0))
        // neutral gives Neutral(false) for boxed Boolean and null for primitive int.
        assertEquals(HookReturnTypes.Neutral(false), HookReturnTypes.neutral(java.lang.Boolean::class.java))
        assertNull(HookReturnTypes.neutral(java.lang.Integer.TYPE))
        // lavka_small maps to svc_grocery; service ids such as eats are told apart from layout
        // names such as card_medium_dark.
        assertEquals("svc_grocery", ServiceCanonicalizer.canonical("lavka_small"))
        assertFalse(ServiceCanonicalizer.isServiceId("card_medium_dark"))
        assertTrue(ServiceCanonicalizer.isServiceId("eats"))
    }
}
