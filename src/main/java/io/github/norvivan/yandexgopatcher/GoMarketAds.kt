/*
 * Supplies an install script and a removal script that GoFoodAds runs in WebViews on the market
 * host. The install script finds buttons whose text or aria-label is the ad disclosure word. For
 * each one it either clicks the close control of a tall creative around it, or marks a wide,
 * media-filled ancestor with data-ygp-market, which a lazily added style collapses. It returns
 * whether it did either. It sets up no observer, so each call makes a single pass.
 */
package io.github.norvivan.yandexgopatcher

/** Hides or dismisses disclosed ad creatives on the Yandex Market page inside Go. */
object GoMarketAds {
    private const val host = "go.integration.market.yandex.ru"
    /**
     * GoFoodAds checks this before its own hosts.
     */
    fun accepts(scheme: String?, authority: String?) =
        scheme == "https" && authority == host

    /**
     * dismiss climbs at most ten ancestors, giving up at body or at any ancestor containing an
     * input, form, nav or editable node. A box counts if it is at least 45% of the viewport tall,
     * holds media, has at most four buttons and exactly one disclosure. Its 'закрыть' close
     * control must lie below the disclosure, within the viewport and topmost at its centre, and
     * data-ygp-dismissed prevents a second click. Marking climbs seven levels; example at
     * innerWidth 412: a 400×300 box passes (300 ≤ 340) if some media node reaches 300×210, but
     * price or cart text stops the climb. Stale markers without a disclosure are cleared first.
     */
    internal const val install = """
        (() => {
          if (location.origin !== 'https://$host' || !document.head) return false;
          let found = false;
          const buttons = 'button,[role="button"]';
          const isAd = b => (b.textContent.trim() || b.getAttribute('aria-label') || '').trim().toLowerCase() === 'реклама';
          // A modal locks scrolling. Dismiss only an isolated disclosed creative using its own close control.
          function dismiss(button) {
            for (let box = button.parentElement, i = 0; box && box !== document.body && i < 10; box = box.parentElement, i++) {
              if (box.querySelector('input,form,nav,[contenteditable]')) return false;
              if (box.offsetHeight < innerHeight * .45 || !box.querySelector('img,picture,video')) continue;
              const actions = [...box.querySelectorAll(buttons)];
              if (actions.length > 4 || actions.filter(isAd).length !== 1) return false;
              const close = actions.find(b => b.getAttribute('aria-label')?.trim().toLowerCase() === 'закрыть');
              if (!close || close.closest('a') || close.offsetWidth <= 0 || close.offsetWidth > innerWidth * .25) continue;
              const rect = close.getBoundingClientRect();
              if (rect.top <= button.getBoundingClientRect().bottom || rect.bottom > innerHeight ||
                  !close.contains(document.elementFromPoint(rect.x + rect.width/2, rect.y + rect.height/2))) continue;
              if (close.hasAttribute('data-ygp-dismissed')) return true;
              close.setAttribute('data-ygp-dismissed','');
              close.click();
              return true;
            }
            return false;
          }
          for (const box of document.querySelectorAll('body [data-ygp-market]')) {
            if (![...box.querySelectorAll(buttons)].some(isAd)) box.removeAttribute('data-ygp-market');
          }
          for (const button of document.querySelectorAll(buttons)) {
            if (!isAd(button)) continue;
            if (button.closest('[data-ygp-market]')) continue;
            if (dismiss(button)) { found = true; continue; }
            for (let box = button.parentElement, i = 0; box && i < 7; box = box.parentElement, i++) {
              const w = box.offsetWidth, h = box.offsetHeight;
              if (w < innerWidth * .66 || h < 60) continue;
              if (h > w * .85 || box.querySelector('input,form,nav,h1,h2') ||
                  /₽|в корзину|купить/i.test(box.innerText)) break;
              const media = [...box.querySelectorAll('img,video,picture,a,[role="img"]')];
              if (!media.some(n => n.offsetWidth >= .75*w && n.offsetHeight >= .7*h)) continue;
              if (!document.querySelector('style[data-ygp-market]')) {
                const sheet = document.createElement('style');
                sheet.setAttribute('data-ygp-market','');
                sheet.textContent = '[data-ygp-market]{visibility:hidden!important;pointer-events:none!important;height:1px!important;min-height:1px!important;max-height:1px!important;overflow:hidden!important}';
                document.head.appendChild(sheet);
              }
              box.setAttribute('data-ygp-market','');
              found = true;
              break;
            }
          }
          return found;
        })()
    """

    /**
     * Each statement is origin-guarded; the shared style goes first, then every marker.
     * data-ygp-dismissed attributes stay in place.
     */
    internal const val remove = """
        if (location.origin === 'https://$host') document.querySelector('style[data-ygp-market]')?.remove()
        if (location.origin === 'https://$host') document.querySelectorAll('[data-ygp-market]').forEach(n => n.removeAttribute('data-ygp-market'))
    """
}
