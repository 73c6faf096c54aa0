/*
 * Hides ad cards, bottom sections and hidden service shortcut tiles in the DivKit-based feed,
 * working on two layers. The JSON layer hooks the DivData parser entry points and Div2View.setData
 * so that processDivJsonObject edits each document in place before it is parsed or bound. It marks
 * nodes "gone" or "invisible", strips their actions and repacks the shortcuts pager. The view
 * layer hooks Activity.onResume, RecyclerView child attach/detach or ViewGroup.addView, and a
 * pre-draw listener to hide live feed cells through hideCard. Hidden views keep their original
 * visibility and layout in a weak map so restoreCard can undo the collapse when a view is detached
 * or rebound.
 */
package io.github.norvivan.yandexgopatcher

import android.app.Activity
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flex/DivKit content filtering: ad cards, bottom sections and hidden service shortcuts,
 * both in DivKit JSON documents and in the live feed views.
 */
internal object FlexContentHooks {

    /**
     * Installs every hook group; each lambda runs inside its own runCatching, so a missing class
     * or failed hook only drops that feature.
     */
    fun apply(loader: ClassLoader) {
        // Each install step is isolated: if one throws, the others still run.
        listOf<() -> Unit>(
            {
                // Prefer the RecyclerView attach/detach hooks; fall back to the addView hook.
                if (!installRecyclerAdHook(loader)) installViewAddAdHook()
            },
            { installAdSweep() },
        ).forEach { runCatching(it) }

        // These hooks are independent of the view-layer ones above; each one returns early on its
        // own when its target class or method cannot be found.
        listOf<() -> Unit>(
            { hookDiv2View(loader) },
            { hookDivDataParser(loader) },
            { hookDivParsingHistogramProxy(loader) },
        ).forEach { runCatching(it) }
    }

    /** Schedules an ad sweep of the window whenever an Activity resumes. */
    internal fun installAdSweep(maps: Boolean = false) {
        // A missing onResume or a failed hook is swallowed, so callers never see an exception from
        // this method.
        runCatching {
            val onResume = Activity::class.java.getDeclaredMethod("onResume")
            // The original onResume runs first, so the window and decor view exist by the time the
            // sweep is scheduled.
            XDyn.hook(onResume) { chain ->
                chain.proceed().also {
                    // Errors while looking up the window are ignored; the Activity still resumes
                    // normally because proceed() has already returned.
                    runCatching {
                        (chain.thisObject as? Activity)
                            ?.window?.decorView?.let { scheduleAdSweep(it, maps) }
                    }
                }
            }
        }
    }

    /**
     * Main-looper handler shared by every delayed sweep and retry, so all view access here runs on
     * the UI thread.
     */
    internal val sweepHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Decor views that already have a sweep scheduled. The map's weak keys drop a decor once its
     * window is gone, and a decor is never scheduled twice while it lives.
     */
    internal val sweepTargets: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Feed recyclers that already have the pre-draw listener, so each feed gets exactly one
     * listener however many sweeps run.
     */
    private val predrawHooked: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    /** Sweeps each decor view once, after it has been posted to its message queue. */
    private fun scheduleAdSweep(decor: View, maps: Boolean) {
        // add() returns false for a decor already in the set, so a second resume of the same
        // Activity schedules nothing.
        if (!sweepTargets.add(decor)) return
        // One-shot task object. Its attempts counter lives across reposts, so the retry budget is
        // per decor.
        val task = object : Runnable {
            private var attempts = 0

            override fun run() {
                // Without maps the task runs once. With maps and no attach, attempts 0, 1 and 2
                // each repost after 2 s and the fourth run stops, so there are at most four tries
                // over about 6 s.
                if (attach() || !maps || attempts++ >= 3) return
                sweepHandler.postDelayed(this, 2000L)
            }

            // Sweeps once the decor is attached, then keeps masking the feed for a short while
            // to catch a late initial bind.
            private fun attach(): Boolean {
                // A null window token means the decor is not attached yet, so the rootView and
                // feed lookups would not find the live hierarchy.
                if (decor.windowToken == null) return false
                val root = decor.rootView ?: return false
                // The window-wide sweep runs even when the feed recycler is absent, so map promos
                // and Go Food views are still handled.
                runCatching { sweepAdCards(root) }
                // Returns false when the feed is not present yet, which lets the maps variant try
                // again 2 s later.
                val feed = root.findViewById<ViewGroup>(recyclerId(root)) ?: return false
                // Counts mask passes. The retry object increments it four times, at roughly 700,
                // 1400, 2100 and 2800 ms, then stops reposting.
                var n = 0
                val retry = object : Runnable {
                    override fun run() {
                        runCatching { maskAds(feed) }
                        if (++n < 4) sweepHandler.postDelayed(this, 700L)
                    }
                }
                // The first mask pass is delayed as well, because a feed that was just attached
                // may not have bound its cells yet.
                sweepHandler.postDelayed(retry, 700L)
                return true
            }
        }
        // post() runs the task after the current message, so the decor has at least finished the
        // pending layout pass of the resume.
        decor.post(task)
        // Keeps sweeping (and, in maps, updating the promo overlay) every 700 ms while the decor lives.
        decor.post(SweepTask(decor, maps))
    }

    /**
     * Label compared case-insensitively against view text, DivKit text and textRef. Content
     * descriptions use the shorter stem "реклам" instead, which also matches inflected forms.
     */
    private const val AD_LABEL = "Реклама"
    /**
     * Size limit in characters of a document's text for the rule in processDivJsonObject that
     * hides a whole document whose root div is an ad snippet wrapper.
     */
    private const val MAX_SNIPPET_DOC_CHARS = 20000
    /**
     * Levels tileHolder may descend through single mixed-service wrappers before it gives up.
     */
    private const val MAX_TILE_HOLDER_DEPTH = 4
    /**
     * Only used to decide whether a document is interesting enough for a debug dump; price
     * detection uses PRICE_MARKS.
     */
    private const val PRICE_MARK = "₽"
    /**
     * Marks checked by hasPrice and subtreeHasPrice; any occurrence in text marks the view or
     * subtree as priced.
     */
    private val PRICE_MARKS = arrayOf("₽", "руб")

    /**
     * Cached resource id of the feed recycler; -1 means not looked up yet.
     */
    @Volatile
    private var feedRecyclerId = -1
    /**
     * getIdentifier returns 0 when the name is unknown. That 0 is cached and never retried,
     * because the lookup only runs while the value is negative, and callers treat values of 0 or
     * less as "no feed".
     */
    private fun recyclerId(view: View): Int {
        if (feedRecyclerId < 0) feedRecyclerId =
            view.resources.getIdentifier("flexsdk_recycler_view_id", "id", "ru.yandex.taxi")
        return feedRecyclerId
    }

    /** True when any feature that needs the feed ad sweep is on. */
    private fun adSweepEnabled() = XDyn.isEnabled("block_ads") ||
        XDyn.isEnabled("block_recommendations") || XDyn.isEnabled("block_bottom_sections")

    /** Original visibility and layout of the cards hidden by [hideCard], for [restoreCard]. */
    private val hiddenCards = WeakHashMap<View, HiddenCard>()

    /**
     * Snapshot taken before the first collapse: visibility, the layout params object itself, its
     * width and height, and its margins (null when the params are not margin params).
     */
    private data class HiddenCard(
        val visibility: Int, val layout: ViewGroup.LayoutParams?,
        val width: Int, val height: Int, val margins: Rect?,
    )

    /**
     * Collapses a view fully. GONE alone can leave space in some parents, so width, height and
     * margins are zeroed as well. A view that is already GONE is left untouched and gets no
     * snapshot.
     */
    private fun hideCard(card: View) {
        if (card.visibility != View.GONE) {
            val layout = card.layoutParams
            // getOrPut keeps the first snapshot, so hiding again never overwrites the original
            // size with the zeroed one.
            hiddenCards.getOrPut(card) {
                val margins = (layout as? ViewGroup.MarginLayoutParams)?.let {
                    Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
                }
                // A view without layout params is stored with width and height 0. restoreCard then
                // only needs the visibility, since it returns before touching layout when the view
                // still has no params.
                HiddenCard(card.visibility, layout, layout?.width ?: 0, layout?.height ?: 0, margins)
            }
            card.visibility = View.GONE
            layout?.also {
                it.width = 0; it.height = 0
                (it as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
                // Re-assigning the same params object makes the view request a new layout with the
                // zeroed size.
                card.layoutParams = it
            }
        }
    }

    /**
     * Undoes hideCard for a view that is no longer an ad, for example a recycled cell bound to new
     * content. A view with no snapshot is left as it is.
     */
    private fun restoreCard(card: View) {
        hiddenCards.remove(card)?.let { saved ->
            if (card.visibility == View.GONE) card.visibility = saved.visibility
            val layout = card.layoutParams ?: return@let
            // If the view has new layout params (the recycler or parent replaced them), the saved
            // size belongs to the old object and is not applied.
            if (layout !== saved.layout) return@let
            layout.width = saved.width; layout.height = saved.height
            // The margins are restored only when they were recorded, which happens only for
            // MarginLayoutParams.
            saved.margins?.let { (layout as? ViewGroup.MarginLayoutParams)?.setMargins(it.left, it.top, it.right, it.bottom) }
            card.layoutParams = layout
        }
    }

    /**
     * True if [card] looks like a service shortcut tile (taxi, lavka, delivery, scooter, drive),
     * which must never be hidden.
     */
    private fun isProtectedShortcutCard(card: View): Boolean {
        // The content description is checked for five words, while the text search below checks
        // only four of them.
        val cd = (card.contentDescription ?: "").toString()
        if (cd.contains("такси", true) || cd.contains("лавка", true) ||
            cd.contains("доставка", true) || cd.contains("самокат", true) ||
            cd.contains("драйв", true)
        ) return true
        // A failing text lookup counts as "not protected".
        val hits = arrayListOf<View>()
        val flags = View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION
        return runCatching {
            // findViewsWithText matches case-insensitively on both text and content description.
            // The same hits list is reused, but each non-empty result returns immediately, so it
            // only collects results for one word.
            card.findViewsWithText(hits, "такси", flags)
            if (hits.isNotEmpty()) return@runCatching true
            card.findViewsWithText(hits, "лавка", flags)
            if (hits.isNotEmpty()) return@runCatching true
            card.findViewsWithText(hits, "доставка", flags)
            if (hits.isNotEmpty()) return@runCatching true
            card.findViewsWithText(hits, "самокат", flags)
            if (hits.isNotEmpty()) return@runCatching true
            false
        }.getOrDefault(false)
    }

    /** Venue card: text with «мин» and a dash, e.g. a delivery time range. */
    private fun isVenueCard(card: View): Boolean {
        // Protected shortcuts win over the venue shape, so a shortcut that shows a time range is
        // never treated as a venue.
        if (isProtectedShortcutCard(card)) return false
        val cd = (card.contentDescription ?: "").toString()
        // Matches "мин" together with any of three dash characters (en dash, hyphen, em dash), so
        // "25–35 мин" in a description marks a venue.
        if (cd.contains("мин", true) && (cd.contains("–") || cd.contains("-") || cd.contains("—"))) return true
        val hits = arrayListOf<View>()
        // Pre-selects descendants containing "мин". Each hit must then also hold a dash in its own
        // TextView text; non-TextView hits count as empty text.
        runCatching { card.findViewsWithText(hits, "мин", View.FIND_VIEWS_WITH_TEXT) }
        return hits.any { v ->
            val t = ((v as? TextView)?.text ?: "").toString()
            t.contains("мин", true) && (t.contains("–") || t.contains("-") || t.contains("—"))
        }
    }

    /**
     * Single ad/recommendation decision for feed cells. Never hides protected shortcuts.
     * With block_recommendations or block_bottom_sections, venue-shaped feed cards are hidden too.
     */
    private fun shouldHideAd(card: View, isFlexFeed: Boolean): Boolean {
        // This check runs first and overrides every rule below, including an explicit ad label.
        if (isProtectedShortcutCard(card)) return false
        if (XDyn.isEnabled("block_ads")) {
            // Price and venue shape only count in the flex feed. The recycler attach hook passes
            // false, so outside the feed only an ad label hides a cell.
            if (hasAdLabelText(card)) return true
            if (isFlexFeed && hasPrice(card)) return true
            if (isFlexFeed && isVenueCard(card)) return true
        }
        // With ads off but recommendations or bottom sections on, only venue-shaped feed cells are
        // hidden, never labelled or priced ones.
        if (isFlexFeed && (XDyn.isEnabled("block_recommendations") ||
                XDyn.isEnabled("block_bottom_sections")) && isVenueCard(card)) return true
        return false
    }

    /** RecyclerView child hooks: restore cards on detach, hide ad cards on attach. */
    private fun installRecyclerAdHook(loader: ClassLoader): Boolean {
        // Returns false when RecyclerView or either dispatch method cannot be found or hooked;
        // apply then installs the addView fallback instead.
        val rv = XDyn.findClass(loader, "androidx.recyclerview.widget.RecyclerView") ?: return false
        // resolveUnique is given the exact signature void dispatchChildDetached(View), so both
        // hooks target the one child-level callback.
        val detach = HookMethodSignatures.resolveUnique(rv) {
            it.name == "dispatchChildDetached" && it.returnType == Void.TYPE &&
                it.parameterTypes.contentEquals(arrayOf<Class<*>>(View::class.java))
        } ?: return false
        val attach = HookMethodSignatures.resolveUnique(rv) {
            it.name == "dispatchChildAttached" && it.returnType == Void.TYPE &&
                it.parameterTypes.contentEquals(arrayOf<Class<*>>(View::class.java))
        } ?: return false
        // Detach is hooked first. Restoring on detach means a recycled cell comes back with its
        // original size before it is rebound to new content.
        if (!XDyn.hook(detach) { chain ->
                chain.proceed().also {
                    (chain.getArg(0) as? View)?.let { restoreCard(it) }
                }
            }) return false
        // The result of this hook decides the method's return value. If it fails after the detach
        // hook succeeded, apply still installs the addView fallback.
        return XDyn.hook(attach) { chain ->
            chain.proceed().also {
                val recycler = chain.thisObject as? ViewGroup
                val added = chain.getArg(0) as? View
                // Only ViewGroup children are examined, because the label search needs
                // descendants.
                if (recycler != null && added is ViewGroup && XDyn.isEnabled("block_ads")) {
                    // Posted so the check runs after the adapter has bound the new cell's content.
                    added.post {
                        try {
                            // By then the child may have been removed or hidden elsewhere; both
                            // cases are skipped.
                            if (added.parent == recycler && added.visibility != View.GONE &&
                                shouldHideAd(added, false)
                            ) {
                                hideCard(added)
                                XDyn.hit("EFFECT/block_ads/attached_ad_hidden")
                            }
                        } catch (e: Exception) {
                            // Only the exception's class name is logged; the cell stays as it is.
                            XDyn.log("recycler ad filter skipped: ${e.javaClass.simpleName}")
                        }
                    }
                }
            }
        }
    }

    /** Fallback: sweep the window shortly after a child is added to the feed recycler. */
    fun installViewAddAdHook() {
        runCatching {
            // Hooks the three-argument addView(View, int, LayoutParams) overload of the base
            // ViewGroup class.
            val addView = ViewGroup::class.java.getDeclaredMethod(
                "addView", View::class.java, Int::class.java, ViewGroup.LayoutParams::class.java,
            )
            XDyn.hook(addView) { chain ->
                chain.proceed().also {
                    runCatching {
                        val parent = chain.thisObject as? ViewGroup
                        val child = chain.getArg(0) as? View
                        if (parent != null && child != null && XDyn.isEnabled("block_ads")) {
                            val rid = recyclerId(parent)
                            // The hook fires for every ViewGroup in the process, so only children
                            // added directly to the feed recycler trigger a sweep.
                            if (rid > 0 && parent.id == rid) {
                                // The 400 ms delay gives the new child time to bind before the
                                // whole window is swept.
                                child.postDelayed({
                                    runCatching { child.rootView?.let { sweepAdCards(it) } }
                                }, 400L)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Window-wide pass that handles the taxi map promo and Go Food views first, then the flex
     * scaffold top view and the feed recycler.
     */
    internal fun sweepAdCards(root: View) {
        val adEnabled = XDyn.isEnabled("block_ads")
        // Taxi map banner (outside the flex recycler).
        val promoId = root.resources.getIdentifier("promo_over_map_view", "id", "ru.yandex.taxi")
        // The promo is restored while block_ads is off and hidden only while it is shown, so a
        // promo that is already invisible is not recorded by hideCard.
        if (promoId > 0) root.findViewById<View>(promoId)?.also { promo ->
            if (!adEnabled) restoreCard(promo)
            else if (promo.isShown) { hideCard(promo); XDyn.hit("EFFECT/block_ads/taxi_map_promo") }
        }
        // Go Food ad views.
        GoFoodAds.update(root, adEnabled)
        // Everything below only applies when at least one feed-level flag is set.
        if (!adSweepEnabled()) return
        // Collapse the flex scaffold top view.
        val topId = root.resources.getIdentifier("flexsdk_divkit_scaffold_top_view_id", "id", "ru.yandex.taxi")
        // The top view is collapsed directly rather than through hideCard, so restoreCard never
        // undoes it.
        if (topId > 0) root.findViewById<View>(topId)?.also { top ->
            if ((XDyn.isEnabled("block_recommendations") || XDyn.isEnabled("block_bottom_sections") ||
                    XDyn.isEnabled("block_ads")) && top.visibility != View.GONE) {
                top.visibility = View.GONE
                top.layoutParams = top.layoutParams?.apply { height = 0 }
            }
        }
        val recyclerId = recyclerId(root)
        if (recyclerId <= 0) return
        val feed = root.findViewById<ViewGroup>(recyclerId) ?: return
        // The pre-draw listener re-masks the feed before every frame, which catches cells bound
        // after this sweep; returning true lets each frame draw. It is removed while the feed is
        // out of its window and added again when the feed comes back.
        if (predrawHooked.add(feed)) {
            val redraw = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    runCatching { maskAds(feed) }
                    return true
                }
            }
            feed.viewTreeObserver.addOnPreDrawListener(redraw)
            feed.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnPreDrawListener(redraw)
                override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnPreDrawListener(redraw)
            })
        }
        // Immediate pass over the children that are bound now, without waiting for the next frame.
        maskAds(feed)
    }

    /** Hides ad cards among the live children of the feed recycler. */
    internal fun maskAds(feed: ViewGroup) {
        // Re-checked on each call because the pre-draw listener keeps calling this after the flags
        // may have been switched off.
        if (!adSweepEnabled()) return
        var hidden = 0
        for (i in 0 until feed.childCount) {
            val child = feed.getChildAt(i) ?: continue
            if (child.visibility != View.GONE && shouldHideAd(child, true)) { hideCard(child); hidden++ }
        }
        // One effect hit per pass, not per hidden card.
        if (hidden > 0) XDyn.hit("EFFECT/block_ads/feed_card_hidden")
    }

    private fun hasAdLabelText(view: View): Boolean {
        // Every label rule depends on block_ads, so with ads off this always returns false, even
        // for the venue-only path.
        if (!XDyn.isEnabled("block_ads")) return false
        (view as? TextView)?.text?.let {
            // A TextView containing the label anywhere in its text, in any case, counts as
            // labelled.
            if (it.toString().contains(AD_LABEL, true)) return true
        }
        val cd = (view.contentDescription ?: "").toString()
        if (cd.contains("реклам", true)) return true
        val hits = arrayListOf<View>()
        // findViewsWithText only pre-selects candidates. Each hit is re-checked on its own text or
        // description, and a failing search leaves the list empty.
        runCatching {
            view.findViewsWithText(
                hits, AD_LABEL, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION,
            )
        }
        return hits.any {
            ((it as? TextView)?.text ?: "").contains(AD_LABEL, true) ||
                (it.contentDescription ?: "").contains("реклам", true)
        }
    }

    /**
     * Looks at the view's own text first, then at descendant TextViews, one search per price mark.
     */
    private fun hasPrice(view: View): Boolean {
        (view as? TextView)?.text?.let { t ->
            val s = t.toString(); if (PRICE_MARKS.any { s.contains(it, true) }) return true
        }
        for (needle in PRICE_MARKS) {
            val hits = arrayListOf<View>()
            runCatching { view.findViewsWithText(hits, needle, View.FIND_VIEWS_WITH_TEXT) }
            if (hits.any { (it as? TextView)?.text?.contains(needle, true) == true }) return true
        }
        return false
    }

    /** Patterns of the bottom-section filter rules. */
    private val bottomPatterns: List<Regex> = BottomSectionsHooks().filterRules.flatMap { it.patterns }

    private val hookedEntityParsers = ConcurrentHashMap.newKeySet<Class<*>>()

    /** [parentContainer] is only filled when the pager is nested inside a container. */
    private data class PagerInfo(val pager: JSONObject, val indicator: JSONObject?, val parentContainer: JSONObject?)

    /**
     * Extracts the service id after "shortcut_" or "service_shortcut_" up to a colon. For example,
     * "service_shortcut_eats:tap" yields "eats".
     */
    private val markerRegex = Regex("""(?:service_)?shortcut_([a-z0-9_]+):""")

    /**
     * Drops any "#suffix" and lowercases the tag. Tags naming navigation, a pager or a shortcut
     * are never bottom sections, even when a pattern would match. Each pattern must match the
     * whole remaining string.
     */
    private fun isBottomSectionTarget(tag: String?): Boolean {
        val t = tag?.substringBefore('#')?.lowercase() ?: return false
        if (t.contains("navigation") || t.contains("pager") || t.contains("shortcut")) return false
        return bottomPatterns.any { it.matches(t) }
    }

    /**
     * Checks the id, log_id and type of both the document object and its first state's root div.
     */
    private fun isBottomDocument(root: JSONObject): Boolean {
        val rootDiv = getRootDiv(root)
        return sequenceOf(root, rootDiv)
            .filterNotNull()
            .any { node -> listOf(node.optString("id"), node.optString("log_id"), node.optString("type")).any(::isBottomSectionTarget) }
    }

    // ---------------------------------------------------------------- Div2View
    private fun hookDiv2View(loader: ClassLoader) {
        // Returns quietly when the class is absent, so the rest of apply is unaffected.
        val divView = XDyn.findClass(loader, "com.yandex.div.core.view2.Div2View") ?: return
        val hooker = XposedInterface.Hooker { chain ->
            runCatching {
                // The section lookup only runs while SectionFilter is active; otherwise the hook
                // just restores the view and proceeds.
                if (SectionFilter.active) {
                    // The section tag is a String arg, or the first non-empty String field of a
                    // tag-like (obfuscated or "Tag") arg.
                    val target = chain.args.firstNotNullOfOrNull { a ->
                        when (a) {
                            // Arguments are tried in order, and the first one that yields a tag
                            // wins: a plain String is used as it is.
                            null -> null
                            is String -> a
                            else -> {
                                val cls = a.javaClass
                                // Candidate tag classes are those whose name contains "Tag", those
                                // in the "defpackage" package and those without any package. Any
                                // other argument type is skipped.
                                val looksLikeTag = cls.name.contains("Tag", true) ||
                                    cls.name.startsWith("defpackage.") || !cls.name.contains(".")
                                if (!looksLikeTag) null
                                else runCatching {
                                    // Only the first declared String field is read. A null or
                                    // empty value makes this argument yield nothing, so the search
                                    // moves on.
                                    val f = cls.declaredFields.firstOrNull { it.type == String::class.java } ?: return@runCatching null
                                    f.isAccessible = true
                                    (f.get(a) as? String)?.takeIf { it.isNotEmpty() }
                                }.getOrNull()
                            }
                        }
                    } ?: runCatching {
                        // Fallback: first String field of the first obfuscated-looking arg.
                        val inner = chain.args.firstOrNull { a ->
                            a != null && (a.javaClass.name.startsWith("defpackage.") || !a.javaClass.name.contains("."))
                        } ?: return@runCatching null
                        // Used only when no argument produced a tag above. Here an empty string is
                        // accepted as well.
                        val f = inner.javaClass.declaredFields.firstOrNull { it.type == String::class.java } ?: return@runCatching null
                        f.isAccessible = true
                        f.get(inner) as? String
                    }.getOrNull()
                    // A SectionFilter match names the feature. Otherwise block_bottom_sections
                    // applies when it is on and the tag passes isBottomSectionTarget; a null
                    // target never matches there.
                    val feature = target?.let { SectionFilter.matchesAny(it) }
                        ?: "block_bottom_sections".takeIf { XDyn.isEnabled(it) && isBottomSectionTarget(target) }
                    if (feature != null) {
                        // The removal is reported before the view is collapsed, then marked dirty
                        // so the report is written out.
                        XDyn.report.add("REMOVED-DIV2VIEW [$feature]: $target"); XDyn.markDirty()
                        (chain.thisObject as? View)?.let(::hideCard)
                        // Returning false without calling proceed() means the original method
                        // never runs, so the new data is not bound to this view.
                        return@Hooker false
                    }
                }
                // Not a target — undo a stale collapse on this reused view.
                (chain.thisObject as? View)?.let(::restoreCard)
            }
            // Runs for every view that was not filtered. The label sweep is posted so it runs
            // after the new data has been laid out.
            chain.proceed().also {
                runCatching {
                    (chain.thisObject as? View)?.takeIf { XDyn.isEnabled("block_ads") }
                        ?.let { v -> v.post { sweepLabelledAdCards(v) } }
                }
            }
        }
        // All four overloads share one hooker, so filtering and restoring behave the same for
        // sync, async and state-aware binds.
        XDyn.hookAllMethods(divView, "setData", hooker)
        XDyn.hookAllMethods(divView, "setDataAsync", hooker)
        XDyn.hookAllMethods(divView, "setDataWithStates", hooker)
        XDyn.hookAllMethods(divView, "setDataWithStatesAsync", hooker)
        XDyn.log("flex: Div2View setData hooks registered")
    }

    // ---------------------------------------------------------------- DivData parsers
    // Every DivKit JSON document passed to a DivData parser goes through processDivJsonObject
    // before it is parsed.

    /** DivData class: the first parameter of Div2View.setData(DivData, tag). */
    private fun divDataType(loader: ClassLoader): Class<*>? {
        // Throws when Div2View is missing. Callers run inside apply's runCatching, so that only
        // skips the parser hook.
        val view = Class.forName("com.yandex.div.core.view2.Div2View", false, loader)
        // The two-argument setData that returns a primitive boolean is used as the anchor; its
        // first parameter type is the DivData class, whatever its name.
        return HookMethodSignatures.resolveUnique(view) {
            it.name == "setData" && it.parameterTypes.size == 2 &&
                it.returnType == Boolean::class.javaPrimitiveType
        }?.parameterTypes?.first()
    }

    private fun hookDivDataParser(loader: ClassLoader) {
        val divData = divDataType(loader) ?: return
        // A parser method returns DivData and takes (anything, JSONObject); this predicate both
        // validates candidate classes and picks the method to hook.
        val hook = { m: Method ->
            val p = m.parameterTypes
            m.returnType == divData && p.size == 2 && p[1] == JSONObject::class.java
        }
        // String constants the parser method must use; they help the dex search tell the DivData
        // parser apart from other JSON readers.
        val markers = setOf("states", "functions", "variable_triggers", "transition_animation_selector")
        val parserQuery = DexFinder.ClassQuery(
            "go_divdata_parser",
            methods = listOf(DexFinder.MethodQuery(
                name = "parseJson", returnType = divData.name,
                paramTypes = listOf(null, "org.json.JSONObject"), usedStrings = markers,
            )),
        )
        // Candidates come from the dex query or from the fixed class names. A class is accepted
        // only if exactly one method matches the predicate.
        XDyn.findClassAdaptive(loader, parserQuery, arrayOf("emn", "lom", "ptd1"), { HookMethodSignatures.hasUnique(it, hook) }) { c ->
            HookMethodSignatures.resolveUnique(c, hook)?.let { m ->
                XDyn.hook(m) { chain ->
                    (chain.getArg(1) as? JSONObject)?.let { processDivJsonObject(it) }
                    // The JSON is edited before proceed(), so the parser builds DivData from the
                    // already filtered document.
                    chain.proceed()
                }
            }
            // Explicit Unit so that the lambda does not return the hook's Boolean result.
            Unit
        }
    }

    // DivParsingHistogramProxy wraps DivData parsing; filter the JSON before it is parsed.
    private fun hookDivParsingHistogramProxy(loader: ClassLoader) {
        // Same DivData anchor as the parser hook; both paths end in processDivJsonObject.
        val divData = divDataType(loader) ?: return
        val proxy = XDyn.findClassMatching(
            loader,
            arrayOf("com.yandex.div.storage.templates.DivParsingHistogramProxy", "o4o"),
            { c -> HookMethodSignatures.hasUnique(c) { it.returnType == divData && it.parameterTypes.size == 3 && it.parameterTypes[1] == JSONObject::class.java && it.parameterTypes[2] == String::class.java } },
        ) ?: return
        // Counts the hooked overloads, for logging only.
        var n = 0
        runCatching {
            // Every declared method of the form DivData (anything, JSONObject, String) is hooked,
            // not just the first one.
            proxy.declaredMethods.forEach { m ->
                val p = m.parameterTypes
                // This repeats the filter used to pick the class, because other declared methods
                // of the proxy must be left alone.
                if (m.returnType != divData || p.size != 3 || p[1] != JSONObject::class.java || p[2] != String::class.java) return@forEach
                if (XDyn.hook(m) { chain ->
                        (chain.getArg(1) as? JSONObject)?.let { processDivJsonObject(it) }
                        chain.proceed()
                    }) n++
            }
        }
        if (n > 0) XDyn.log("flex: DivParsingHistogramProxy hooked ($n)")
    }

    // ---------------------------------------------------------------- JSON scrubbing
    /** Marks array cells whose tile is hidden invisible and recurses into the other cells. */
    private fun scrubList(arr: JSONArray, removed: IntArray, removedServices: MutableSet<String>, removedModes: MutableSet<String>, depth: Int) {
        // An index loop over the live array. Cells are only changed in place, never removed, so
        // the indices stay valid.
        var i = 0
        while (i < arr.length()) {
            val item = arr.get(i)
            // Strings, numbers and other primitives cannot hold tiles and are skipped.
            if (!(item is JSONObject || item is JSONArray)) { i += 1; continue }
            val svcs = mutableSetOf<String>()
            // Services are collected from the whole cell subtree, so a cell counts as hidden only
            // if all the ids inside it resolve to one hidden service.
            extractServices(item, svcs, 0)
            svcs.forEach { raw ->
                if (ServiceCanonicalizer.isServiceId(raw)) XDyn.discoveredServices.add(raw)
            }
            if (isTileHidden(svcs)) {
                if (item is JSONObject) {
                    removedModes.add(item.optString("mode", "?"))
                    // The cell keeps its slot in the layout, which keeps sibling positions and
                    // pager page sizes stable.
                    item.put("visibility", "invisible")
                }
                removed[0] += 1
                removedServices.addAll(svcs)
                // Nothing inside a hidden cell is visited any further.
                i += 1; continue
            }
            scrubAny(item, removed, removedServices, removedModes, depth + 1)
            i += 1
        }
    }

    /** Walks the DivKit tree up to depth 16, scrubbing every array it meets. */
    private fun scrubAny(node: Any?, removed: IntArray, removedServices: MutableSet<String>, removedModes: MutableSet<String>, depth: Int) {
        // Depth grows by one per nested value and by one per array level, so very deep trees are
        // cut off at 16.
        if (node == null || node == JSONObject.NULL || depth > 16) return
        when (node) {
            is JSONObject -> {
                // Array values go straight to scrubList so their cells can be judged as tiles; any
                // other value is descended into.
                node.keys().forEach { k ->
                    val v = node.get(k)
                    if (v is JSONArray) scrubList(v, removed, removedServices, removedModes, depth + 1)
                    else scrubAny(v, removed, removedServices, removedModes, depth + 1)
                }
            }
            is JSONArray -> scrubList(node, removed, removedServices, removedModes, depth)
        }
    }

    /** Best-effort service extraction from "mode" values, keys and strings. */
    private fun extractServices(node: Any?, out: MutableSet<String>, depth: Int) {
        if (node == null || node == JSONObject.NULL || depth > 16) return
        when (node) {
            is JSONObject -> {
                // A non-empty "mode" value is added lowercased as it is, without parsing.
                node.optString("mode", "").takeIf { it.isNotEmpty() }?.lowercase()?.let { out.add(it) }
                node.keys().forEach { k ->
                    extractServicesFromKey(k, out)
                    extractServices(node.get(k), out, depth + 1)
                }
            }
            is JSONArray -> repeat(node.length()) { extractServices(node.get(it), out, depth + 1) }
            is String -> extractServicesFromKey(node, out)
        }
    }

    private fun extractServicesFromKey(k: String, out: MutableSet<String>) {
        // Keys without "shortcut_" add nothing; the index is then reused by the fallback below.
        val idx = k.lowercase().indexOf("shortcut_").takeIf { it >= 0 } ?: return
        val lower = k.lowercase()
        val m = markerRegex.find(lower)
        if (m != null) {
            out.add(m.groupValues[1])
            return
        }
        // Fallback: the run of letters, digits and underscores after the marker.
        val tail = lower.substring(idx + "shortcut_".length).takeWhile { it.isLetterOrDigit() || it == '_' }
        if (tail.isNotEmpty()) out.add(tail)
    }

    /** Invisible, action-less copy of [template] used to pad pager pages. */
    private fun makeInvisibleSpacer(template: JSONObject): JSONObject {
        // A string round-trip makes a deep copy, so removing keys never changes the visible tile
        // it was copied from.
        val copy = JSONObject(template.toString())
        copy.put("visibility", "invisible")
        // The id is removed so the spacer does not duplicate the template's id inside the pager.
        copy.remove("id"); copy.remove("actions"); copy.remove("selected_actions")
        // An empty array replaces the template's visibility actions, so a spacer triggers none of
        // them.
        copy.put("visibility_actions", JSONArray())
        stripActions(copy)
        return copy
    }

    /**
     * Recursively drops every action-related key, so hidden or padding nodes cannot be tapped.
     */
    private fun stripActions(node: Any?) {
        when (node) {
            is JSONObject -> {
                node.remove("actions"); node.remove("selected_actions")
                node.remove("action"); node.remove("action_animation"); node.remove("tap_actions")
                node.keys().forEach { stripActions(node.get(it)) }
            }
            is JSONArray -> repeat(node.length()) { stripActions(node.get(it)) }
        }
    }

    // ---------------------------------------------------------------- Pager / indicator
    private fun getDivStates(root: JSONObject): JSONArray? {
        // The states array is looked up at the top level, then under "divData", then under "card";
        // the first one found wins.
        root.optJSONArray("states")?.let { return it }
        root.optJSONObject("divData")?.optJSONArray("states")?.let { return it }
        root.optJSONObject("card")?.optJSONArray("states")?.let { return it }
        return null
    }

    /**
     * Root div of the first state; every "root div" rule in this file refers to this node.
     */
    private fun getRootDiv(root: JSONObject): JSONObject? = getDivStates(root)?.optJSONObject(0)?.optJSONObject("div")

    /** Recursive search for the shortcuts pager and its indicator; [parent] is the nearest enclosing container. */
    private fun findPagerInfo(node: Any?, parent: JSONObject? = null): PagerInfo? {
        // Depth-first in key order; the first pager found anywhere in the tree is returned.
        if (node !is JSONObject) return null
        val type = node.optString("type", "")
        val items = node.optJSONArray("items")
        // A node is a pager if its type is "pager" (any case) or its id is "pager_widget", and it
        // has at least one item.
        if ((type.equals("pager", ignoreCase = true) || node.optString("id") == "pager_widget") && items != null && items.length() > 0) {
            val itemsStr = items.toString()
            // Apart from the "pager_widget" id, the items must mention a shortcut marker or a
            // "mode" key, so unrelated carousels are skipped.
            if (node.optString("id") == "pager_widget" || itemsStr.contains("shortcut_") || itemsStr.contains("mode")) {
                // Searching from the enclosing container finds an indicator placed next to the
                // pager; without a container only the pager's own subtree is searched.
                val search = parent ?: node
                return PagerInfo(node, findIndicator(search), parent)
            }
        }
        // Only nodes of type "container" become the parent, so the reported parent is the nearest
        // enclosing container.
        val nextParent = if (type.equals("container", ignoreCase = true)) node else parent
        node.keys().forEach { k ->
            val v = node.opt(k)
            when (v) {
                is JSONObject -> findPagerInfo(v, nextParent)?.let { return it }
                is JSONArray -> repeat(v.length()) { i ->
                    (v.opt(i) as? JSONObject)?.let { findPagerInfo(it, nextParent)?.let { r -> return r } }
                }
            }
        }
        return null
    }

    /** Recursive search for the first indicator node (type "indicator" or has "pager_id"). */
    private fun findIndicator(node: Any?): JSONObject? {
        // Depth-first in key order, returning the first match.
        if (node !is JSONObject) return null
        val type = node.optString("type", "")
        if (type.equals("indicator", ignoreCase = true) || node.has("pager_id")) return node
        node.keys().forEach { k ->
            val v = node.opt(k)
            when (v) {
                is JSONObject -> findIndicator(v)?.let { return it }
                is JSONArray -> repeat(v.length()) { i -> (v.opt(i) as? JSONObject)?.let { findIndicator(it)?.let { r -> return r } } }
            }
        }
        return null
    }

    /**
     * Tile-level hide decision: the tile's services must resolve to exactly one canonical
     * service, and that service (or any of the raw ids) must be hidden.
     */
    private fun isTileHidden(svcs: Set<String>): Boolean {
        // Tiles whose services map to zero or several canonical names are never hidden, which
        // keeps mixed tiles visible.
        val canon = ServiceCanonicalizer.canonicalNames(svcs)
        // The single canonical id is checked as it is and with a "svc_" prefix; the raw ids are
        // also checked against SectionFilter's hidden set.
        return canon.size == 1 && canon.any { id ->
            XDyn.isServiceHidden(id) || XDyn.isServiceHidden("svc_$id") ||
                SectionFilter.hiddenIds.contains(id) || svcs.any { SectionFilter.hiddenIds.contains(it) }
        }
    }

    /**
     * Finds the container whose items are single-service tiles, descending through a lone
     * mixed-service wrapper at most [MAX_TILE_HOLDER_DEPTH] levels.
     */
    private fun tileHolder(node: JSONObject, depth: Int): JSONObject? {
        // Only nodes with an "items" array can hold tiles.
        val items = node.optJSONArray("items") ?: return null
        var mixed = 0
        var pure = 0
        repeat(items.length()) { i ->
            val svcs = mutableSetOf<String>()
            extractServices(items.opt(i), svcs, 0)
            // Items are sorted by how many canonical services they carry: none (decoration),
            // exactly one (a tile) or more (a wrapper).
            when (ServiceCanonicalizer.canonicalNames(svcs).size) {
                0 -> Unit
                1 -> pure += 1
                else -> mixed += 1
            }
        }
        // The node holds tiles directly when it has at least one single-service item and no mixed
        // ones.
        if (pure > 0 && mixed == 0) return node
        // Descent happens only through exactly one mixed wrapper with no tiles beside it, and only
        // while depth is under 4.
        if (depth >= MAX_TILE_HOLDER_DEPTH || pure > 0 || mixed != 1) return null
        repeat(items.length()) { i ->
            items.optJSONObject(i)?.let { sub ->
                val svcs = mutableSetOf<String>()
                extractServices(sub, svcs, 0)
                // The first child with any raw service ids is taken as the wrapper, and its result
                // is returned directly without trying the other children.
                if (svcs.isNotEmpty()) return tileHolder(sub, depth + 1)
            }
        }
        return null
    }

    /**
     * Re-packs the visible shortcut tiles into the pager's pages, each page keeping its original
     * tile count. When no tile stays visible, the pager shrinks to one empty zero-height page.
     */
    private fun repackPagerWidget(
        root: JSONObject, pagerInfo: PagerInfo, removed: IntArray,
        removedServices: MutableSet<String>, removedModes: MutableSet<String>,
    ): Boolean {
        val rootDiv = getRootDiv(root)
        val pager = pagerInfo.pager
        // When the pager's search found no indicator, the whole document is searched as a
        // fallback.
        val indicator = pagerInfo.indicator ?: findIndicator(root)
        val wrapper = pagerInfo.parentContainer
        val items = pager.optJSONArray("items") ?: return false

        // With no hidden ids the pager is left alone, and false lets processDivJsonObject fall
        // back to scrubAny.
        if (SectionFilter.hiddenIds.isEmpty()) {
            // Nothing to hide: only record the service ids seen in the pager.
            val svcs = mutableSetOf<String>()
            extractServices(items, svcs, 0)
            svcs.filterTo(XDyn.discoveredServices) { ServiceCanonicalizer.isServiceId(it) }
            return false
        }

        // Visible tiles in order, plus, per page that holds tiles: the page, its tile holder
        // and its original tile count.
        val visibleTiles = ArrayList<JSONObject>()
        val pages = ArrayList<JSONObject>()
        val holders = ArrayList<JSONObject>()
        val caps = ArrayList<Int>()

        // Pages are scanned in order. Pages without a tile holder are skipped and are dropped from
        // the rebuilt pager.
        for (p in 0 until items.length()) {
            val baseItem = items.optJSONObject(p) ?: continue
            val holder = tileHolder(baseItem, 0) ?: continue
            val tList = holder.optJSONArray("items") ?: continue
            var count = 0
            for (tIdx in 0 until tList.length()) {
                val o = tList.optJSONObject(tIdx) ?: continue
                val cells = mutableSetOf<String>()
                extractServices(o, cells, 0)
                // Items without any service ids are not tiles; they are neither counted nor kept,
                // so they also vanish from the repacked page.
                if (cells.isEmpty()) continue
                count += 1
                cells.forEach { id ->
                    if (ServiceCanonicalizer.isServiceId(id)) XDyn.discoveredServices.add(id)
                }
                if (isTileHidden(cells)) {
                    removed[0] += 1
                    removedServices.addAll(cells)
                    removedModes.add(o.optString("mode", "?"))
                } else {
                    // Visible tiles lose any visibility key, so they show by default even if a key
                    // there hid them.
                    o.remove("visibility")
                    visibleTiles += o
                }
            }
            // The count includes hidden tiles, so each page's capacity is its original tile count.
            if (count > 0) {
                pages += baseItem
                holders += holder
                caps += count
            }
        }

        // No page matched the expected tile layout; this is reported as layout drift and the
        // generic scrub runs instead.
        if (holders.isEmpty()) {
            XDyn.reportLayoutDrift("pager_widget")
            return false
        }

        // The root div, wrapper and pager are forced visible in both branches, which undoes a
        // collapse that an earlier "gone" may have left.
        if (visibleTiles.isEmpty()) {
            if (rootDiv != null) rootDiv.put("visibility", "visible")
            wrapper?.put("visibility", "visible")
            pager.put("visibility", "visible")
            indicator?.put("visibility", "gone")
            // One empty, zero-height page built from a copy of the first page.
            val carrier = (items.optJSONObject(0) ?: JSONObject()).let { base ->
                JSONObject(base.toString()).also {
                    if (!it.has("type")) it.put("type", "container")
                }
            }
            val zeroHeight = JSONObject().apply { put("type", "exact"); put("value", 0) }
            carrier.put("items", JSONArray())
            carrier.put("height", zeroHeight)
            // A pager with zero items might not be accepted, so it keeps one empty page of height
            // 0 and takes no space.
            pager.put("items", JSONArray().apply { put(carrier) })
            pager.put("height", zeroHeight)
            // A single page exists now, so the default item is reset to index 0.
            if (pager.has("default_item_id")) pager.put("default_item_id", 0)
            XDyn.report.add("PAGER-REPACK: 0 services remaining -> 1 empty page (height=0, indicator=gone)")
        } else {
            if (rootDiv != null) rootDiv.put("visibility", "visible")
            wrapper?.put("visibility", "visible")
            pager.put("visibility", "visible")
            val newPages = JSONArray()
            var start = 0
            var page = 0
            // Tiles fill the pages in order. For caps [4, 4] and 5 visible tiles, page 0 gets
            // tiles 0–3 and page 1 gets tile 4 plus three spacers; with 3 visible tiles only page
            // 0 is emitted.
            while (start < visibleTiles.size && page < holders.size) {
                // Visible tiles never outnumber the counted ones, so all of them fit within the
                // sum of the capacities.
                val end = minOf(caps[page] + start, visibleTiles.size)
                val chunk = visibleTiles.subList(start, end)
                val tiles = JSONArray()
                chunk.forEach { tiles.put(it) }
                // Pages after the first are padded with invisible spacers to their original count.
                if (page > 0 && chunk.size < caps[page]) {
                    // Padding copies the page's last visible tile, so spacers get the same size
                    // and the grid keeps its columns.
                    while (tiles.length() < caps[page]) tiles.put(makeInvisibleSpacer(chunk.last()))
                }
                // The holder lies inside the page object, so writing its items rewrites the page
                // that is added below.
                holders[page].put("items", tiles)
                newPages.put(pages[page])
                page++
                start = end
            }
            // With a single page the indicator has nothing to switch between, so it is hidden.
            indicator?.put("visibility", if (newPages.length() > 1) "visible" else "gone")
            pager.put("items", newPages)
            if (pager.has("default_item_id")) pager.put("default_item_id", 0)
            XDyn.report.add(
                "PAGER-REPACK: visible=${visibleTiles.size} tiles -> ${newPages.length()} pages (caps=$caps, was ${items.length()} pages)"
            )
        }
        return true
    }

    // ---------------------------------------------------------------- Apply JSON section mask
    /**
     * Filters a DivKit JSON document in place: ads, bottom sections and hidden service cells.
     * [originalText] is the document's source text, if known; otherwise root.toString() is used.
     * Returns whether ads, a bottom section or service cells were hidden.
     */
    fun processDivJsonObject(root: JSONObject, originalText: String? = null): Boolean {
        // The flags and hidden ids are read once, so the whole pass uses one consistent
        // configuration.
        val needles = SectionFilter.hiddenIds
        val wantSearch = XDyn.isEnabled("block_search")
        val wantBottom = XDyn.isEnabled("block_bottom_sections")
        val wantAds = XDyn.isEnabled("block_ads")
        // With nothing to filter the document is returned untouched, without serialising it.
        if (needles.isEmpty() && !wantSearch && !wantBottom && !wantAds) return false
        // This text is only used for substring checks and dumps; all edits go to the JSON objects.
        val json = originalText ?: root.toString()
        // Debug: dump documents that look relevant; large ones share the "lower_block" key.
        if (XDyn.isDebugEnabled() && (json.contains("shortcut_") || json.contains("pager") ||
                json.contains("indicator") || json.contains(AD_LABEL, ignoreCase = true) ||
                json.contains(PRICE_MARK) || json.contains("madv") || json.contains("market-adv") ||
                json.contains("banner", ignoreCase = true))) {
            // The dump name prefers the top-level id, then card.id. Documents over 50,000
            // characters always overwrite the one "lower_block" dump.
            val foundId = root.optString("id", "").ifEmpty { root.optJSONObject("card")?.optString("id", "") ?: "" }
            val dumpKey = when {
                json.length > 50_000 -> "lower_block"
                foundId.isNotEmpty() -> "dump_$foundId"
                else -> "dump_div_${System.currentTimeMillis()}"
            }
            XDyn.saveDump(dumpKey, json)
            XDyn.report.add("DUMP-SAVED key=$dumpKey foundId=$foundId len=${json.length}")
            XDyn.markDirty()
        }
        val removed = intArrayOf(0)
        val removedServices = mutableSetOf<String>()
        val removedModes = mutableSetOf<String>()

        // 1) Ads (block_ads).
        var adsHandled = false
        if (wantAds) {
            val adsRemoved = intArrayOf(0)
            // Walks the whole document with hideAdCards first; the rule below then looks only at
            // the root div.
            adsHandled = hideAdCards(root, "block_ads", adsRemoved, 0)
            // A small document whose root div is itself an ad snippet wrapper is hidden whole.
            getRootDiv(root)?.takeIf {
                // This rule applies only when the root div is not already gone, the text is at
                // most 20,000 characters, the root div is a feed snippet wrapper, and it holds an
                // ad marker or the text contains "BANNER_ON_SHOW".
                it.optString("visibility") != "gone" && json.length <= MAX_SNIPPET_DOC_CHARS &&
                    isAdCardWrapper(it) && (subtreeHasAd(it, "block_ads", 0) || json.contains("BANNER_ON_SHOW"))
            }?.let {
                it.put("visibility", "gone")
                stripActions(it)
                adsRemoved[0] += 1
                XDyn.hit("EFFECT/block_ads/divkit_ad_doc_hidden")
                adsHandled = true
            }
            if (adsHandled) {
                XDyn.report.add("REMOVED-ADS [block_ads]: ${adsRemoved[0]} card(s) hidden")
                XDyn.markDirty()
            }
        }

        // 2) Bottom sections
        if (wantBottom && !json.contains("navigation_divkit", ignoreCase = false) &&
            !json.contains("pager") && !json.contains("shortcut_") && isBottomDocument(root)) {
            // Without a root div nothing can be collapsed, and only the ads result is returned.
            val rootDiv = getRootDiv(root) ?: return adsHandled
            rootDiv.put("visibility", "gone")
            XDyn.report.add("REMOVED-JSON [block_bottom_sections]: bottom section collapsed (visibility=gone)")
            XDyn.markDirty()
            // Returns right away: a collapsed bottom section needs no service scrub.
            return true
        }

        // 3) Hidden services, search block and the shortcuts pager
        if (needles.none { json.contains("shortcut_$it") || json.contains("service_shortcut_$it") } &&
            !(wantSearch && json.contains("superapp_search")) &&
            !(json.contains("pager") && json.contains("shortcut_"))) {
            return adsHandled
        }

        var handled = false
        // Pager repacking is tried first; the tree scrub runs only when the repack did not apply.
        val anchorInfo = findPagerInfo(root)
        if (anchorInfo != null) {
            handled = repackPagerWidget(root, anchorInfo, removed, removedServices, removedModes)
        }
        if (!handled) {
            scrubAny(root, removed, removedServices, removedModes, 0)
            // When every nav item ended up invisible, collapse the nav section.
            val rootDiv = getRootDiv(root)
            // Treats the first item of the root div as the nav section, and its items as the nav
            // cells.
            val navSection = rootDiv?.optJSONArray("items")?.optJSONObject(0)
            val navList = navSection?.optJSONArray("items")
            // An empty list never collapses, because all() over zero cells would be true.
            if (navSection != null && navList != null && navList.length() > 0 && (0 until navList.length()).all {
                    navList.optJSONObject(it)?.optString("visibility") == "invisible"
                }) {
                rootDiv.put("visibility", "gone")
                navSection.put("visibility", "gone")
                XDyn.report.add("NAV-DIVKIT: all services hidden -> collapsed (visibility=gone)")
            }
        }

        // Service removals outrank the ads result here: any pruned cell or repack reports the
        // details and returns true.
        if (removed[0] > 0 || handled) {
            removedServices.forEach { XDyn.report.add("PRUNED-CELL svc=$it") }
            XDyn.report.add("PRUNED modes=$removedModes")
            XDyn.report.add("DISCOVERED services=${XDyn.discoveredServices.toList()}")
            XDyn.report.add("HIDED-CELLS real=${removed[0]}")
            XDyn.markDirty()
            return true
        }
        return adsHandled
    }

    private fun sweepLabelledAdCards(anchor: View) {
        // Sweeps the whole window containing the bound Div2View, not just the view itself.
        val root = anchor.rootView ?: return
        sweepAdCards(root)
    }

    // ---- DivKit ad filter ----
    // Ad cards are recognised by the ads snippet group, ad URLs, a «Реклама» label or prices
    // inside a feed snippet wrapper or banner box.

    /** True when this node itself matches the ads snippet group or points at ad URLs. */
    private fun isAdNode(obj: JSONObject, adsGroup: String): Boolean {
        // Any of these five fields whose snippet group equals adsGroup marks the node as an ad.
        listOf("log_id", "id", "tag", "textRef", "type").forEach { f ->
            val v = obj.optString(f, "")
            if (v.isNotEmpty() && SectionFilter.matchesSnippet(v) == adsGroup) return true
        }
        val u = obj.optString("url", "")
        // URL substrings are checked separately for url and image_url; each field has its own list
        // of ad markers.
        if (u.contains("market-adv") || u.contains("superapp_ads_menu_icon")) return true
        val img = obj.optString("image_url", "")
        if (img.contains("market-adv") || img.contains("get-direct")) return true
        return false
    }

    /** Feed snippet wrapper div (log_id starts with "FeedSnippetWrapperComponent"). */
    private fun isAdCardWrapper(obj: JSONObject): Boolean {
        // Only the prefix is compared, so any suffix after "FeedSnippetWrapperComponent" still
        // counts as a wrapper.
        val logId = obj.optString("log_id", "")
        return logId.startsWith("FeedSnippetWrapperComponent")
    }

    /** True if the subtree contains an ad marker (pure scan, hides nothing). */
    private fun subtreeHasAd(node: Any?, adsGroup: String, depth: Int): Boolean {
        if (node == null || node == JSONObject.NULL || depth > 16) return false
        when (node) {
            is JSONObject -> {
                // Checks this node's own ad fields first, then the label in textRef, text and the
                // accessibility description, then the children in key order.
                if (isAdNode(node, adsGroup)) return true
                val tr = node.opt("textRef")
                if (tr is String && tr.contains(AD_LABEL, true)) return true
                val txt = node.opt("text")
                if (txt is String && txt.contains(AD_LABEL, true)) return true
                val acc = node.optJSONObject("accessibility")
                if (acc != null) {
                    val d = acc.optString("description", "")
                    if (d.contains("реклам", true)) return true
                }
                node.keys().forEach { if (subtreeHasAd(node.get(it), adsGroup, depth + 1)) return true }
                return false
            }
            is JSONArray -> repeat(node.length()) { if (subtreeHasAd(node.opt(it), adsGroup, depth + 1)) return true }
            else -> return false
        }
        return false
    }

    private fun subtreeHasPrice(node: Any?, depth: Int): Boolean {
        // Unlike the view check, the price marks are matched here case-sensitively.
        if (node == null || node == JSONObject.NULL || depth > 16) return false
        when (node) {
            is String -> return PRICE_MARKS.any { node.contains(it) }
            is JSONObject -> node.keys().forEach { k ->
                val v = node.get(k)
                // String values are checked directly; the recursive call handles nested objects
                // and arrays.
                if (v is String && PRICE_MARKS.any { v.contains(it) }) return true
                if (subtreeHasPrice(v, depth + 1)) return true
            }
            is JSONArray -> repeat(node.length()) { if (subtreeHasPrice(node.opt(it), depth + 1)) return true }
        }
        return false
    }

    /** True if the subtree carries a «Реклама» label (text, textRef or accessibility description). */
    private fun hasAdLabel(node: Any?, depth: Int): Boolean {
        // The same label rules as subtreeHasAd without the ad-node and URL checks, used for banner
        // boxes.
        if (node == null || node == JSONObject.NULL || depth > 16) return false
        when (node) {
            is JSONArray -> repeat(node.length()) { if (hasAdLabel(node.opt(it), depth + 1)) return true }
            is JSONObject -> {
                val t = node.opt("text"); if (t is String && t.contains(AD_LABEL, true)) return true
                val tr = node.opt("textRef"); if (tr is String && tr.contains(AD_LABEL, true)) return true
                val acc = node.optJSONObject("accessibility")
                if (acc != null && acc.optString("description", "").contains("реклам", true)) return true
                node.keys().forEach { if (hasAdLabel(node.get(it), depth + 1)) return true }
            }
            else -> return false
        }
        return false
    }

    /**
     * Hides ad nodes in place and returns true if anything in this subtree was hidden. Once a node
     * is hidden, its children are not visited.
     */
    private fun hideAdCards(node: Any?, adsGroup: String, removed: IntArray, depth: Int): Boolean {
        if (node == null || node == JSONObject.NULL || depth > 16) return false
        when (node) {
            is JSONArray -> {
                var any = false
                repeat(node.length()) { if (hideAdCards(node.opt(it), adsGroup, removed, depth + 1)) any = true }
                return any
            }
            is JSONObject -> {
                // Rule 1: a visible snippet wrapper whose subtree has an ad marker or a price is
                // hidden as a whole card.
                if (node.optString("visibility") != "gone" &&
                    isAdCardWrapper(node) &&
                    (subtreeHasAd(node, adsGroup, 1) || subtreeHasPrice(node, 1))) {
                    node.put("visibility", "gone")
                    // Also collapse the wrapper's own root div, if it carries states.
                    getRootDiv(node)?.put("visibility", "gone")
                    stripActions(node)
                    removed[0] += 1
                    XDyn.hit("EFFECT/block_ads/divkit_ad_card_hidden")
                    return true
                }
                // Any node that is itself an ad marker.
                if (node.optString("visibility") != "gone" && isAdNode(node, adsGroup)) {
                    node.put("visibility", "gone")
                    getRootDiv(node)?.put("visibility", "gone")
                    stripActions(node)
                    removed[0] += 1
                    XDyn.hit("EFFECT/block_ads/divkit_ad_node_hidden")
                    return true
                }
                // Child containers are copied into a list first, so recursion iterates a fixed
                // list while it edits the descendants.
                val snapshot = node.keys().asSequence().toList().mapNotNull { k ->
                    node.get(k).takeIf { it is JSONObject || it is JSONArray }
                }
                var anyChild = false
                snapshot.forEach {
                    if (hideAdCards(it, adsGroup, removed, depth + 1)) anyChild = true
                }
                // A subtree that already hid something is not checked against the banner-box rule.
                if (anyChild) return true
                // Banner boxes are hidden by an ad label or a price.
                val isBannerBox = node.optString("id", "").contains("feed_box_banner_snippet") ||
                    node.optString("type", "").contains("feed_ad_")
                if (isBannerBox && node.optString("visibility") != "gone" && (hasAdLabel(node, 1) || subtreeHasPrice(node, 1))) {
                    node.put("visibility", "gone")
                    getRootDiv(node)?.put("visibility", "gone")
                    stripActions(node)
                    removed[0] += 1
                    XDyn.hit("EFFECT/block_ads/divkit_ad_label_hidden")
                    return true
                }
                return false
            }
            else -> return false
        }
    }
}
