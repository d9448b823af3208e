/*
 * Watches the WebView's network requests and page loads so that it can hand a live stream to an
 * external video player and drive the site with injected JavaScript. Page events write the
 * back-navigation flag and the current URL into Compose MutableState objects that the caller
 * reads. streamDetected is shared between request interception and page finishing, so one player
 * launch happens per match page. After each load, onPageFinished injects scripts in a fixed order:
 * the cursor-mode back button, then, depending on the URL, auto-login, a home-page redirect and a
 * repeating manager that reports sports and matches through window.AndroidInterface.
 */
package com.example.tipsporttv

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.runtime.MutableState

// Třída pro správu zachycení streamů a JS injections
class TipsportWebViewClient(
    private val streamDetected: MutableState<Boolean>,
    private val context: Context,
    private val canGoBack: MutableState<Boolean>,
    private val currentUrl: MutableState<String>,
    private val myEmail: String,
    private val myPassword: String,
    private val cursorMode: MutableState<Boolean>
) : WebViewClient() {

    /**
     * Called off the main thread, so it only inspects the URL. The first request whose URL
     * contains .m3u8 while streamDetected is false schedules a player launch on the main looper.
     * Every request, that one included, goes on unchanged through the default handling in the
     * super call.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url.toString()
        if (!streamDetected.value && url.contains(".m3u8")) {
            Handler(Looper.getMainLooper()).post {
                // Checked again on the main thread because several stream requests can each pass
                // the outer check and queue a post before the first post runs. Only the first
                // posted block sets the flag and launches the player.
                if (!streamDetected.value) {
                    try {
                        streamDetected.value = true
                        val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(Uri.parse(url), "video/*") }
                        Toast.makeText(context, "Otevírám stream...", Toast.LENGTH_LONG).show()
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        streamDetected.value = false
                        Toast.makeText(context, "Nenašel se přehrávač videa (např. VLC)", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Refreshed at both page start and page finish so the caller's back handling follows the
        // WebView history.
        canGoBack.value = view?.canGoBack() == true
        if (url != null) currentUrl.value = url
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        canGoBack.value = view?.canGoBack() == true
        // Writes cookies to persistent storage after every load so the logged-in session is kept
        // on disk.
        CookieManager.getInstance().flush()

        if (url != null) {
            currentUrl.value = url
        }

        // --- AUTOMATICKÝ RESET STREAMU PŘI OPUŠTĚNÍ DETAILU ZÁPASU ---
        if (url != null && !url.contains("/live/zapas/")) {
            // The flag stays set on any URL containing /live/zapas/, so repeated playlist requests
            // from the same match page do not relaunch the player. Any other loaded URL clears it
            // so the next match can open its stream. A null url leaves the flag unchanged.
            streamDetected.value = false
        }

        // Injektáž plovoucího tlačítka "Zpět na menu" (aktivní pouze v režimu kurzoru)
        val backButtonJs = """
            javascript:(function() {
                if (window.ttvBackBtnInit) { return; }
                window.ttvBackBtnInit = true;
                window.ttvCursorActive = false;

                function ensureBtn() {
                    if (!document.body) { return; }
                    var btn = document.getElementById('ttv-back-btn');
                    if (!btn) {
                        btn = document.createElement('div');
                        btn.id = 'ttv-back-btn';
                        btn.textContent = 'Zpět na menu';
                        btn.style.cssText = 'position:fixed;right:10px;bottom:10px;z-index:2147483647;background:#F9DA00;color:#000;font:bold 12px sans-serif;padding:6px 10px;border-radius:5px;box-shadow:0 1px 5px rgba(0,0,0,0.5);cursor:pointer;user-select:none;opacity:0.9;';
                        btn.addEventListener('click', function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            if (window.AndroidInterface && window.AndroidInterface.exitCursorMode) {
                                window.AndroidInterface.exitCursorMode();
                            }
                        });
                        document.body.appendChild(btn);
                    }
                    btn.style.display = window.ttvCursorActive ? 'block' : 'none';
                }

                window.ttvSetCursor = function(active) {
                    window.ttvCursorActive = active;
                    ensureBtn();
                };

                setInterval(ensureBtn, 1000);
                ensureBtn();
            })();
        """.trimIndent()
        // The back-button script marks itself with window.ttvBackBtnInit, so injecting it again
        // into the same document does nothing, while a new document gets it afresh. Its one-second
        // ensureBtn loop re-creates the button if the page removed it and shows it only while
        // ttvCursorActive is true. A click calls exitCursorMode only when AndroidInterface and
        // that method exist.
        view?.evaluateJavascript(backButtonJs, null)
        // Po load vždy aktualizuj stav tlačítka podle aktuálního režimu
        view?.evaluateJavascript("javascript:if(window.ttvSetCursor) window.ttvSetCursor(${cursorMode.value});", null)

        // 1. Automatické přihlášení
        if (url?.contains("prihlaseni") == true && isTipsportLoginOrigin(url)) {
            // Escapování údajů pro vložení do JS řetězce v apostrofech
            val email = myEmail.replace("\\", "\\\\").replace("'", "\\'")
            // Backslashes are escaped before apostrophes so the backslashes added for apostrophes
            // are not doubled. For example, a'b becomes a\'b, while the reverse order would give
            // a\\'b and end the JS string early.
            val password = myPassword.replace("\\", "\\\\").replace("'", "\\'")
            // The script polls every 500 ms for the email and password fields. It fills them
            // through setNativeValue, which resets any _valueTracker and fires input and change
            // events so page code listening for edits sees the new values. Once both fields hold
            // the expected values and a submit button exists, it clicks the button, stops polling
            // and sends the page to /live after 3 s. Otherwise it gives up when attempts passes
            // 40, after about 20 s.
            val loginJs = """
                javascript:(function() {
                    function setNativeValue(element, value) {
                        const lastValue = element.value;
                        element.value = value;
                        const event = new Event('input', { bubbles: true });
                        const tracker = element._valueTracker;
                        if (tracker) { tracker.setValue(lastValue); }
                        element.dispatchEvent(event);
                        element.dispatchEvent(new Event('change', { bubbles: true }));
                    }
                    var attempts = 0;
                    var interval = setInterval(function() {
                        attempts++;
                        var emailField = document.getElementById('email');
                        var passField = document.getElementById('password');
                        var btn = document.querySelector('button[data-atid="login-submit"]') || document.querySelector('button[type="submit"]');

                        if (emailField && passField) {
                            if (emailField.value !== '$email') setNativeValue(emailField, '$email');
                            if (passField.value !== '$password') setNativeValue(passField, '$password');
                            
                            if (emailField.value === '$email' && passField.value === '$password' && btn) {
                                btn.click();
                                clearInterval(interval);
                                setTimeout(function() {
                                    window.location.href = "https://www.tipsport.cz/live";
                                }, 3000);
                            }
                        }
                        if (attempts > 40) clearInterval(interval);
                    }, 500);
                })();
            """.trimIndent()
            view?.evaluateJavascript(loginJs, null)
        }

        // 2. Automatické přesměrování z hlavní stránky na /live
        val homePath = url?.substringAfter("tipsport.cz", "")?.substringBefore("?")
        if (url?.contains("tipsport.cz") == true && (homePath == "" || homePath == "/")) {
            val homeRedirectJs = """
                javascript:(function() {
                    setTimeout(function() {
                        window.location.href = "https://www.tipsport.cz/live";
                    }, 1000);
                })();
            """.trimIndent()
            view?.evaluateJavascript(homeRedirectJs, null)
        }

        // 3. Hlavní monitorovací a ovládací kernel (Manager)
        if (url?.contains("/live") == true) {
            // Guarded by window.globalManagerRunning, so a repeated injection into the same
            // document only reports the current URL and does not start a second loop. The
            // one-second loop reads location.href on each tick, so it also follows URL changes
            // that bring no onPageFinished. On the overview it clicks the ice hockey tab once per
            // document. It sends sports as {id, name}, where id is the position in listSports, and
            // sends stream-marked matches whose index is the position among all matchWrapper
            // elements. That is the same numbering clickSport and clickMatch use to pick elements.
            val globalManagerJs = """
                javascript:(function() {
                    if (window.globalManagerRunning) {
                        if (window.AndroidInterface) {
                            window.AndroidInterface.updateCurrentUrl(window.location.href);
                        }
                        return;
                    }
                    window.globalManagerRunning = true;
                    window.hockeyAutoClicked = false;

                    window.listSports = function() {
                        var out = [];
                        document.querySelectorAll('[data-atid^="superSport-"]').forEach(function(el) {
                            var name = (el.getAttribute('data-atid') || '').replace('superSport-', '');
                            if (name && name !== 'Upravit') {
                                out.push({ el: el, name: name });
                            }
                        });
                        return out;
                    };

                    window.clickSport = function(index) {
                        var sportElements = window.listSports();
                        if (sportElements[index]) {
                            sportElements[index].el.click();
                        }
                    };

                    window.clickMatch = function(index) {
                        var matchElements = document.querySelectorAll('[data-atid="matchWrapper"]');
                        if (matchElements[index]) {
                            matchElements[index].click();
                        }
                    };

                    setInterval(function() {
                        var url = window.location.href;
                        if (window.AndroidInterface) {
                            window.AndroidInterface.updateCurrentUrl(url);
                        }

                        // A) Pokud jsme na přehledu live přenosů
                        if (url.indexOf('/live') !== -1 && url.indexOf('/zapas/') === -1) {
                            // Automatické přepnutí na Hokej (pouze jednou)
                            if (!window.hockeyAutoClicked) {
                                var hockeyBtn = document.querySelector('[data-atid="superSport-Lední hokej"]');
                                if (hockeyBtn) {
                                    hockeyBtn.click();
                                    window.hockeyAutoClicked = true;
                                }
                            }

                            // Skenování sportů
                            var sports = [];
                            window.listSports().forEach(function(s, i) {
                                sports.push({ id: i.toString(), name: s.name });
                            });
                            if (window.AndroidInterface && sports.length > 0) {
                                window.AndroidInterface.updateSports(JSON.stringify(sports));
                            }

                            // Skenování zápasů
                            var matches = [];
                            var matchElements = document.querySelectorAll('[data-atid="matchWrapper"]');
                            matchElements.forEach(function(wrapper, index) {
                                var hasStreamIcon = wrapper.querySelector('svg[data-icon="I220"]') !== null || 
                                                    wrapper.querySelector('[data-atid="streamIcon"]') !== null;
                                
                                if (hasStreamIcon) {
                                    var nameEl = wrapper.querySelector('span.text-links') || 
                                                 wrapper.querySelector('span[class*="text-links"]') || 
                                                 wrapper.querySelector('div.flex.justify-between span') || 
                                                 wrapper.querySelector('span');
                                    var matchText = nameEl ? nameEl.innerText.trim() : '';
                                    if (!matchText) {
                                        var text = wrapper.innerText.trim();
                                        matchText = text.split('\n')[0] || text;
                                    }
                                    
                                    if (matchText) {
                                        matches.push({
                                            name: matchText,
                                            index: index,
                                            isVsetin: matchText.toLowerCase().includes("vsetin") || matchText.toLowerCase().includes("vsetín")
                                        });
                                    }
                                }
                            });

                            // Seřazení: Vsetín zápasy posuneme na první pozici
                            matches.sort(function(a, b) {
                                if (a.isVsetin && !b.isVsetin) return -1;
                                if (!a.isVsetin && b.isVsetin) return 1;
                                return 0;
                            });

                            if (window.AndroidInterface) {
                                window.AndroidInterface.updateMatches(JSON.stringify(matches));
                            }
                        }

                        // B) Pokud jsme na detailu zápasu (automatické spuštění streamu)
                        if (url.indexOf('/live/zapas/') !== -1) {
                            if (window.lastClickedMatchUrl !== url) {
                                window.lastClickedMatchUrl = url;
                                var attempts = 0;
                                var clickInterval = setInterval(function() {
                                    attempts++;
                                    var streamBtn = document.querySelector('button[data-atid="liveMatchWidgetButton-STREAM"]');
                                    if (streamBtn) {
                                        streamBtn.click();
                                        clearInterval(clickInterval);
                                    }
                                    if (attempts > 25) {
                                        clearInterval(clickInterval);
                                    }
                                }, 500);
                            }
                        }
                    }, 1000);
                })();
            """.trimIndent()
            // A match name comes from the first matching span or, failing that, from the first
            // line of the wrapper text. Vsetín matches sort first and every other pair compares as
            // 0, so a stable sort keeps the page order. Unlike sports, the match list is sent even
            // when empty. On a match detail page the loop starts, once per distinct URL, a 500 ms
            // poll that clicks the STREAM button or stops after 26 tries. Any .m3u8 request the
            // page then makes is caught by shouldInterceptRequest.
            view?.evaluateJavascript(globalManagerJs, null)
        }
    }

    private fun isTipsportLoginOrigin(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host == "tipsport.cz" || host.endsWith(".tipsport.cz"))
    }
}
