/*
 * Shows a betting site's pages in a WebView, with a Compose control panel on the left and the
 * browser on the right. The composable keeps all screen state in remembered Compose state. Some of
 * it is handed as MutableState objects to the web client, the chrome client and a JavaScript
 * bridge, so they can write the page URL, back availability, stream detection and fullscreen video
 * back into the UI. Sport and match lists arrive through the bridge and are posted to the main
 * thread before being stored. A cursor mode lays a focusable layer over the WebView, moves a drawn
 * pointer with D-pad keys, turns confirm presses into synthetic touches, and turns presses at the
 * top or bottom edge into page scrolling through injected JavaScript.
 */
package com.example.tipsporttv

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.tipsporttv.ui.theme.TipsportTVTheme
import kotlinx.coroutines.launch

/**
 * Sets the themed browser as the activity's content, opened on the site's login page; no other
 * state lives in the activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TipsportTVTheme {
                TipsportBrowser("https://www.tipsport.cz/prihlaseni")
            }
        }
    }
}

/**
 * The url parameter is only the first page the WebView factory loads; later navigation never reads
 * it again.
 */
@Composable
fun TipsportBrowser(url: String) {
    // Set by the WebView factory and again by AndroidView's update, it stays null until the
    // WebView exists, so every use goes through a null-safe call.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Several states are kept both as a MutableState object and as a delegated variable, so the
    // same object can be handed to the clients while this composable reads it.
    val canGoBackState = remember { mutableStateOf(false) }
    val canGoBack by canGoBackState
    val customViewState = remember { mutableStateOf<View?>(null) }
    var customView by customViewState
    val customViewCallbackState = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    var customViewCallback by customViewCallbackState
    val streamDetectedState = remember { mutableStateOf(false) }
    val streamDetected by streamDetectedState

    var sportsList by remember { mutableStateOf<List<TipsportSport>>(emptyList()) }
    var matchesList by remember { mutableStateOf<List<TipsportMatch>>(emptyList()) }
    var selectedSportId by remember { mutableStateOf<String?>(null) }
    // Starts on the same page as the initial load and decides which left-panel content is shown;
    // both the web client and the bridge's URL callback overwrite it.
    val currentUrlState = remember { mutableStateOf("https://www.tipsport.cz/prihlaseni") }
    var currentUrl by currentUrlState

    val context = LocalContext.current
    val updateScope = rememberCoroutineScope()
    var availableUpdate by remember { mutableStateOf<AppRelease?>(null) }
    // The banner label and the click guard both read this value: -1 means not started, 0..99 means
    // downloading, and 100 means installing.
    var updateProgress by remember { mutableStateOf(-1) } // -1 = nezahájeno
    var updateFailed by remember { mutableStateOf(false) }

    // Kontrola novější verze při startu aplikace.
    LaunchedEffect(Unit) {
        // Runs once while the composable stays in composition; a null result leaves the update
        // banner hidden.
        availableUpdate = AppUpdater.fetchNewerRelease(BuildConfig.VERSION_CODE)
    }

    // Kurzorový režim – Compose overlay s manuálně ovládaným kurzorem nad WebView.
    // Režim je ve výchozím stavu vypnutý.
    val cursorModeState = remember { mutableStateOf(false) }
    var cursorMode by cursorModeState
    var cursorX by remember { mutableStateOf(0f) }
    var cursorY by remember { mutableStateOf(0f) }
    var webSize by remember { mutableStateOf(IntSize.Zero) }
    // Time of the last exit from cursor mode. For example, an exit at 10 000 ms and a toggle click
    // at 10 500 ms differ by 500, which is not above 800, so the click is ignored.
    var cursorExitedAt by remember { mutableStateOf(0L) }
    // cursorFocus is attached to the overlay and toggleFocus to the toggle button; the effect at
    // the end of the composable switches focus between them.
    val cursorFocus = remember { FocusRequester() }
    val toggleFocus = remember { FocusRequester() }

    // Přihlašovací údaje jsou v nastavení aplikace (soukromé SharedPreferences "credentials"),
    // ne ve zdrojovém kódu ani v balíčku; výchozí hodnoty jsou jen zástupné.
    val credentials = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // These values are read on every recomposition, but they reach the web client only when the
    // WebView factory runs, so changed stored credentials apply only to a newly created WebView.
    val myEmail = credentials.getString("email", null) ?: "user@mail.example"
    val myPassword = credentials.getString("password", null) ?: "YOUR_PASSWORD"

    // Při návratu do aplikace se po detekci streamu vrátíme na přehled živých přenosů.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes and
    // removed on dispose. Reading streamDetected and webViewRef inside the observer goes through
    // the state, so it sees their values at resume time.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && streamDetected) {
                webViewRef?.loadUrl("https://www.tipsport.cz/live")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Back is always intercepted, so the back key never finishes the activity here. Branches run
    // in priority order: close fullscreen video, leave cursor mode, go from a stream to the live
    // overview, then go back in history. If none applies, the press does nothing.
    BackHandler(enabled = true) {
        if (customView != null) {
            // The chrome client's callback is told first, then the custom view is detached from
            // the activity window's decor view, and both states are cleared.
            customViewCallback?.onCustomViewHidden()
            val decorView = webViewRef?.context?.let { ctx ->
                (ctx as? android.app.Activity)?.window?.decorView
            }
            decorView?.let { (it as ViewGroup).removeView(customView) }
            customView = null
            customViewCallback = null
        } else if (cursorMode) {
            // Stamped here as well, so the toggle button's 800 ms guard also applies after leaving
            // cursor mode with Back.
            cursorExitedAt = SystemClock.uptimeMillis()
            cursorMode = false
        } else if (streamDetected) {
            // Ze stránky se streamem se vrátíme na přehled živých přenosů
            webViewRef?.loadUrl("https://www.tipsport.cz/live")
        } else if (canGoBack) {
            webViewRef?.goBack()
        }
    }

    // The two panels split the width by weight, 0.35 to 0.65.
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

        // LEVÝ PANEL - Ovládání (cca 35 % šířky)
        Column(
            modifier = Modifier
                .weight(0.35f)
                .fillMaxHeight()
                .background(Color(0xFF121212))
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "Tipsport TV", color = Color.White, style = MaterialTheme.typography.titleLarge)
            }

            // Banner o dostupné aktualizaci.
            availableUpdate?.let { update ->
                val isFocused = remember { mutableStateOf(false) }
                // Failure is checked first, so a failed download at progress 40 shows the retry
                // label, not the progress.
                val label = when {
                    updateFailed -> "Aktualizace selhala – zkusit znovu"
                    updateProgress in 0..99 -> "Stahuji aktualizaci… $updateProgress %"
                    updateProgress == 100 -> "Instaluji…"
                    else -> "Aktualizace ${update.versionName} – stáhnout"
                }
                Button(
                    onClick = {
                        if (updateProgress < 0 || updateFailed) {
                            updateFailed = false
                            updateProgress = 0
                            // Runs in the composition's scope, so it is cancelled if this
                            // composable leaves composition; downloadUpdate reports progress and
                            // failure through the two lambdas.
                            updateScope.launch {
                                downloadUpdate(context, update, { updateProgress = it }, { updateFailed = it })
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .onFocusChanged { isFocused.value = it.isFocused },
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isFocused.value) Color(0xFFF9DA00) else Color(0xFF1E7A34),
                        contentColor = if (isFocused.value) Color.Black else Color.White
                    )
                ) {
                    Text(text = label, modifier = Modifier.padding(vertical = 4.dp))
                }
            }

            // Tlačítko pro zapnutí režimu kurzoru.
            val toggleFocused = remember { mutableStateOf(false) }
            Button(
                onClick = {
                    // Krátce po opuštění režimu kurzoru (méně než 800 ms) ho znovu nezapínáme.
                    if (SystemClock.uptimeMillis() - cursorExitedAt > 800) {
                        // The cursor starts at the centre of the browser panel. For example, a
                        // 1248×1080 panel gives (624, 540); webSize comes from onSizeChanged on
                        // the right Box.
                        cursorX = webSize.width / 2f
                        cursorY = webSize.height / 2f
                        cursorMode = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .focusRequester(toggleFocus)
                    .onFocusChanged { toggleFocused.value = it.isFocused },
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (toggleFocused.value) Color(0xFFF9DA00) else Color(0xFF005CA9),
                    contentColor = if (toggleFocused.value) Color.Black else Color.White
                )
            ) {
                ToggleIcon()
            }

            // Na stránce konkrétního zápasu nabídneme jen tlačítko zpět na přehled živých přenosů.
            if (currentUrl.contains("/live/zapas/")) {
                val backFocused = remember { mutableStateOf(false) }
                Button(
                    onClick = { webViewRef?.loadUrl("https://www.tipsport.cz/live") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 24.dp)
                        .onFocusChanged { backFocused.value = it.isFocused },
                    shape = RectangleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (backFocused.value) Color(0xFFF9DA00) else Color(0xFF2C2C2E),
                        contentColor = if (backFocused.value) Color.Black else Color.White
                    )
                ) {
                    BackIcon()
                }
            } else if (currentUrl.contains("/live")) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Sport items are keyed by id, so ids should be unique within the list for
                    // stable item identity.
                    items(sportsList.size, ItemKeyAt({ (it as TipsportSport).id }, sportsList), ItemContentTypeAt(DefaultContentType, sportsList)) { index ->
                        SportItem(sportsList[index], selectedSportId, webViewRef)
                    }
                }

                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty sport list takes precedence over an empty match list, so only one
                    // of the two messages is ever shown.
                    if (sportsList.isEmpty()) {
                        item { NoSportsMessage() }
                    } else if (matchesList.isEmpty()) {
                        item { NoMatchesMessage() }
                    } else {
                        // Match items are keyed by their index field rather than their position in
                        // the list.
                        items(matchesList.size, ItemKeyAt({ (it as TipsportMatch).index }, matchesList), ItemContentTypeAt(DefaultContentType, matchesList)) { index ->
                            MatchItem(matchesList[index], webViewRef)
                        }
                    }
                }
            } else {
                Text("Přihlaste se nebo vyčkejte na načtení...", modifier = Modifier.padding(16.dp), color = Color.LightGray)
            }
        }

        // PRAVÝ PANEL - Prohlížeč (cca 65 % šířky)
        Box(
            modifier = Modifier
                .weight(0.65f)
                .fillMaxHeight()
                .onSizeChanged { webSize = it },
            contentAlignment = Alignment.TopStart
        ) {
            // The factory runs once for this AndroidView; update only refreshes the stored
            // reference on each recomposition.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        // Third-party cookies are enabled for this WebView only, on top of the
                        // process-wide cookie acceptance.
                        cookieManager.setAcceptThirdPartyCookies(this, true)

                        // WebView ani jeho potomci nikdy nedostanou fokus.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        // Together with the flags above, this keeps D-pad focus in the Compose
                        // panel and overlay; in cursor mode the page is reached only through
                        // synthetic touches and scripts.
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

                        // Page scripts see this object as AndroidInterface. Bridge methods run on
                        // a WebView background thread, so each callback posts its state write to
                        // the main looper.
                        addJavascriptInterface(TipsportWebInterface(
                            onSportsUpdated = { sports -> Handler(Looper.getMainLooper()).post { sportsList = sports } },
                            onMatchesUpdated = { matches -> Handler(Looper.getMainLooper()).post { matchesList = matches } },
                            onUrlUpdated = { url -> Handler(Looper.getMainLooper()).post { currentUrl = url } },
                            onExitCursorMode = {
                                // Ukončí režim kurzoru na hlavním vlákně.
                                Handler(Looper.getMainLooper()).post {
                                    cursorExitedAt = SystemClock.uptimeMillis()
                                    cursorMode = false
                                }
                            }
                        ), "AndroidInterface")

                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            // Pages may open windows from script, and multiple-window support is
                            // on, so new-window requests are passed to the chrome client.
                            javaScriptCanOpenWindowsAutomatically = true
                            setSupportMultipleWindows(true)
                            useWideViewPort = true
                            loadWithOverviewMode = true
                            setSupportZoom(true)
                            builtInZoomControls = true
                            displayZoomControls = false
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            // Media may start without a user gesture, so video can play after a
                            // synthetic tap or a page script.
                            mediaPlaybackRequiresUserGesture = false
                            userAgentString = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                        }

                        // Receives MutableState objects rather than values, so it can write stream
                        // detection, back availability and the URL, and read cursor mode directly.
                        webViewClient = TipsportWebViewClient(
                            streamDetected = streamDetectedState, context = ctx, canGoBack = canGoBackState,
                            currentUrl = currentUrlState, myEmail = myEmail, myPassword = myPassword,
                            cursorMode = cursorModeState
                        )
                        webChromeClient = TipsportChromeClient(ctx, customViewState, customViewCallbackState)

                        // Requests the smallest initial scale before the first load; wide viewport
                        // and overview mode are set above.
                        setInitialScale(1)
                        loadUrl(url)
                        webViewRef = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { wv -> webViewRef = wv }
            )

            // Režim kurzoru: průhledná fokusovatelná vrstva + samotný kurzor. Potvrzení klikne na pozici kurzoru.
            if (cursorMode) {
                // The cursor moves 48 pixels per key press.
                val step = 48f
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(cursorFocus)
                        .focusable()
                        .onKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                            // The 8 px margin keeps the pointer inside the panel, and
                            // coerceAtLeast(0) keeps the limit non-negative before a size is
                            // known: a width of 0 gives maxX 0.
                            val maxX = (webSize.width - 8).coerceAtLeast(0).toFloat()
                            val maxY = (webSize.height - 8).coerceAtLeast(0).toFloat()
                            when (event.key) {
                                Key.DirectionUp -> {
                                    // The page scrolls only once the cursor is already at the
                                    // edge. For example, from y=30 the first Up moves to 0 and the
                                    // next Up scrolls by 320 px.
                                    if (cursorY <= 0f) scrollWebViewBy(webViewRef, -320) // kurzor je u horního okraje -> skrolujeme stránku
                                    else cursorY = (cursorY - step).coerceAtLeast(0f)
                                    true
                                }
                                Key.DirectionDown -> {
                                    if (cursorY >= maxY) scrollWebViewBy(webViewRef, 320)
                                    else cursorY = (cursorY + step).coerceAtMost(maxY)
                                    true
                                }
                                // Horizontal movement only clamps to the panel and never scrolls.
                                Key.DirectionLeft -> { cursorX = (cursorX - step).coerceAtLeast(0f); true }
                                Key.DirectionRight -> { cursorX = (cursorX + step).coerceAtMost(maxX); true }
                                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                                    // Overlay coordinates are used as WebView coordinates, since
                                    // both fill the same Box aligned to its top start.
                                    tapWebViewAt(webViewRef, cursorX, cursorY); true
                                }
                                else -> false
                            }
                        }
                )
                // Drawn after the focusable layer so the pointer paints above it: a translucent
                // dark disc with a smaller yellow one on top.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawCircle(Color.Black.copy(alpha = 0.55f), radius = 16f, center = Offset(cursorX, cursorY))
                    drawCircle(Color(0xFFF9DA00), radius = 11f, center = Offset(cursorX, cursorY))
                }
            }
        }
    }

    // Při přepnutí režimu oznámíme stav stránce a přesuneme fokus na overlay nebo přepínací tlačítko.
    LaunchedEffect(cursorMode) {
        // Keyed on cursorMode, so it runs on first composition with false and on every change. The
        // page is notified only if it defines window.ttvSetCursor.
        webViewRef?.evaluateJavascript(
            "javascript:if(window.ttvSetCursor) window.ttvSetCursor($cursorMode);", null
        )
        // Runs after composition, so the overlay's requester is already attached when cursor mode
        // has just turned on.
        if (cursorMode) cursorFocus.requestFocus() else toggleFocus.requestFocus()
    }
}

// Odešle dotyk na pozici (x, y) v souřadnicích WebView.
private fun tapWebViewAt(web: WebView?, x: Float, y: Float) {
    // Does nothing when the WebView has not been created yet.
    val w = web ?: return
    val now = SystemClock.uptimeMillis()
    // Both events share the same down time, and the up event is stamped 80 ms later, so the pair
    // forms a short tap at (x, y) with no meta keys.
    val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
    val up = MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0)
    w.dispatchTouchEvent(down)
    w.dispatchTouchEvent(up)
    // Events come from a pool, so they are returned after dispatch.
    down.recycle()
    up.recycle()
}

// Skroluje nejbližší skrolovatelný prvek uprostřed obrazovky; když se žádný neposune,
// skroluje se celé okno přes window.scrollBy.
private fun scrollWebViewBy(web: WebView?, dy: Int) {
    // Only elements whose content exceeds their box by more than 4 px are tried, and the walk
    // continues upward when scrollTop does not change. For example, an element already scrolled to
    // its end passes the scroll on to its ancestors, and finally to the window. dy is inserted as
    // an integer literal.
    web?.evaluateJavascript(
        """
        javascript:(function(dy) {
            var el = document.elementFromPoint(window.innerWidth / 2, window.innerHeight / 2);
            while (el && el !== document.documentElement) {
                if (el.scrollHeight > el.clientHeight + 4) {
                    var before = el.scrollTop;
                    el.scrollTop = before + dy;
                    if (el.scrollTop !== before) { return; }
                }
                el = el.parentElement;
            }
            window.scrollBy(0, dy);
        })($dy);
    """, null
    )
}
