/*
 * Walks the visible views under the host app's superapp_card container and injects a script into
 * each WebView whose URL is https on one of the two food hosts or the market host. When enabled,
 * the script marks qualifying page rows with a data attribute that an injected style collapses,
 * and it rescans on every DOM change. The WeakHashMap records which WebViews got a script, so
 * turning the feature off sends cleanup only to those. Market pages get GoMarketAds' install and
 * remove scripts instead of this file's own.
 */
package io.github.norvivan.yandexgopatcher

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.util.WeakHashMap

/**
 * Hides sponsored image strips on the Yandex Eats pages shown in the super-app card,
 * and forwards Yandex Market pages to [GoMarketAds]. The injected style and markers
 * are removed again when the feature is turned off.
 */
object GoFoodAds {
    private const val styleId: String = "ygp-food-ads"
    private const val host: String = "tc.eats.yandex.ru"
    private const val shopsHost: String = "eats-superapp-authproxy.eda.yandex.net"
    /**
     * JavaScript condition placed at the head of both scripts, so they do nothing when the page's
     * origin is not one of the two accepted hosts.
     */
    private const val trusted: String =
        "(location.origin === 'https://tc.eats.yandex.ru' || location.origin === 'https://$shopsHost')"
    /**
     * Weak keys let a discarded WebView drop out on its own; the Boolean is never read, since only
     * the presence of a key matters.
     */
    private val applied = WeakHashMap<WebView, Boolean>()

    /**
     * Marked rows are collapsed to 1px and hidden rather than detached, so removing the style and
     * the attribute restores them unchanged.
     */
    private const val css = """
        [data-ygp-offer] {
            height: 1px !important;
            min-height: 1px !important;
            max-height: 1px !important;
            visibility: hidden !important;
            overflow: hidden !important;
            pointer-events: none !important;
            margin: 0 !important;
            padding: 0 !important;
        }
    """

    /**
     * Returns true only when it adds the sheet; it returns false on another origin, with no head,
     * with no main element yet, or when the sheet already exists. Example with innerWidth 412 and
     * a 400-wide row: 400 ≥ 296.6 passes, height must lie between 70 and min(290, 248) = 248, and
     * the image must be at least 0.76 of that height and 88 wide. pending holds the
     * animation-frame id, so many mutations in one frame cause one scan. The capture-phase load
     * listener catches image loads, which do not bubble. cleanup is stored on the style element so
     * that remove can reach it.
     */
    private val install = """
        (() => {
          if (!$trusted || !document.head || document.getElementById('$styleId') ||
              !document.querySelector('main')) return false;
          const sheet = document.createElement('style');
          sheet.id = '$styleId';
          sheet.textContent = `$css`;
          document.head.appendChild(sheet);
          const mark = el => el.setAttribute('data-ygp-offer', '');
          function isOffer(row) {
            if (row.hasAttribute('data-ygp-offer') || row.querySelector('input,form,h1,h2,h3,nav')) return false;
            const pic = row.querySelector('button > img, button > div > img, a > img, a > div > img');
            if (!pic) return false;
            const h = row.offsetHeight, w = row.offsetWidth;
            if (w < innerWidth * .72 || h < 70 || h > Math.min(290, w * .62)) return false;
            if (pic.offsetHeight < h * .76 || pic.offsetWidth < w * .22) return false;
            // A standalone image strip has no product titles, prices or category captions.
            const slider = pic.closest('ul');
            if (slider && row.contains(slider)) {
              if (slider.querySelector('[data-testid="open-advert-modal-button"]')) return true;
              return !row.textContent.trim() && !!slider.querySelector('li button img');
            }
            return !row.textContent.trim() && pic.offsetWidth >= w * .8 &&
                   row.querySelectorAll('button').length === 1;
          }
          function scan() {
            pending = 0;
            if (!sheet.isConnected) { observer.disconnect(); return; }
            for (const row of document.querySelectorAll('main > div')) {
              if (isOffer(row)) mark(row);
            }
            // Only a dismissible image button immediately above the bottom tabs.
            for (const section of document.querySelectorAll('section')) {
              if (getComputedStyle(section).position !== 'fixed') continue;
              const tabs = section.lastElementChild;
              const strip = tabs?.previousElementSibling;
              if (!strip || strip.hasAttribute('data-ygp-offer') ||
                  tabs.querySelectorAll('button > img').length < 2) continue;
              const banner = strip.querySelector('button:empty');
              const close = banner?.nextElementSibling;
              if (!close?.matches('button') || !close.querySelector('svg') ||
                  close.offsetWidth > 64 || banner.offsetWidth < innerWidth * .75 ||
                  banner.offsetHeight < 40 || banner.offsetHeight > 120 || strip.textContent.trim()) continue;
              mark(strip);
            }
          }
          let pending = 0;
          const schedule = () => { if (!pending) pending = requestAnimationFrame(scan); };
          const observer = new MutationObserver(schedule);
          observer.observe(document.body, {subtree:true, childList:true});
          document.addEventListener('load', schedule, true);
          sheet.cleanup = () => {
            observer.disconnect();
            document.removeEventListener('load', schedule, true);
            cancelAnimationFrame(pending);
            document.querySelectorAll('[data-ygp-offer]').forEach(n => n.removeAttribute('data-ygp-offer'));
            sheet.remove();
          };
          scan();
          return true;
        })()""".trimIndent()

    /**
     * Finds the style by id and calls the cleanup attached by install, which stops the observer,
     * cancels a pending frame, strips every marker and removes the sheet; optional chaining makes
     * this a no-op when the sheet is absent.
     */
    private val remove =
        "if ($trusted) document.querySelector('style#$styleId')?.cleanup?.()"

    /**
     * encodedAuthority includes any port or user info, so such URLs fail the exact comparison.
     */
    internal fun accepts(scheme: String?, authority: String?): Boolean =
        scheme == "https" &&
            (authority == host ||
                authority == shopsHost)

    fun update(root: View, enabled: Boolean) {
        // Nothing was injected, so a disabled update skips the view lookup entirely.
        if (!enabled && applied.isEmpty()) return
        try {
            val resources = root.resources
            // getIdentifier returns 0 when the host package has no such resource, and then nothing
            // is done.
            val id = resources.getIdentifier("superapp_card", "id", "ru.yandex.taxi")
            if (id <= 0) return
            // Only a shown container is walked; visit rechecks isShown on every descendant.
            root.findViewById<View>(id)?.takeIf { it.isShown }?.visit(enabled)
        } catch (_: RuntimeException) {
            // The view hierarchy may change while it is being walked.
        }
    }

    /**
     * Depth-first walk that stops at hidden subtrees and does not descend into WebViews.
     */
    private fun View.visit(enabled: Boolean) {
        if (!isShown) return
        if (this is WebView) {
            // A WebView with no url yet is skipped on this pass.
            val uri = Uri.parse(url ?: return)
            // The market host differs from both food hosts, so at most one script pair applies.
            val market = GoMarketAds.accepts(uri.scheme, uri.encodedAuthority)
            if (!market && !accepts(uri.scheme, uri.encodedAuthority)) return
            if (enabled) {
                // Recorded before the script runs, so a later disable still sends the removal even
                // if install returned false, for example because main had not appeared; the
                // removal only acts on an existing style.
                applied[this] = true
                // The callback receives the script's result serialized as JSON, so a JavaScript
                // true arrives as the string "true".
                evaluateJavascript(if (market) GoMarketAds.install else install) {
                    if (it == "true")
                        // The script reports true once it changed the page.
                        XDyn.hit(
                            if (market) "EFFECT/block_ads/market_banner"
                            else "EFFECT/block_ads/food_style_installed",
                        )
                }
            } else if (applied.remove(this) != null) {
                // remove returns non-null only for a recorded WebView, so each recorded install is
                // followed by at most one removal.
                evaluateJavascript(if (market) GoMarketAds.remove else remove, null)
            }
        } else if (this is ViewGroup) {
            // A child can come back null if the hierarchy changes mid-loop; update catches the
            // runtime exceptions such changes may throw.
            for (i in 0 until childCount) getChildAt(i)?.visit(enabled)
        }
    }
}
