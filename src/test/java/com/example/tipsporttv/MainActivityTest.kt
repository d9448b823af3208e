/*
 * Drives MainActivity under Robolectric and checks its WebView setup, login-script injection, live
 * lists, stream hand-off, fullscreen views, cursor mode and back handling. The helpers reach the
 * WebView through its shadow: the last evaluated script, the JavaScript bridge registered as
 * AndroidInterface, and the WebViewClient. The tests call the client's callbacks directly to
 * simulate page loads and stream requests. Bridge calls, clicks and key events are followed by
 * waitForIdle, so the Compose state they change is drawn before anything is asserted. The init
 * block points the update feed at a local address so that no real feed is fetched.
 */
package com.example.tipsporttv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        AppUpdater.feedUrl = "http://localhost:1/release.json"
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Walks the decor view tree depth-first and returns the first WebView; the !! makes a test
     * fail at once if the activity shows none.
     */
    private val web: WebView get() = findWebView(rule.activity.window.decorView)!!
    private val lastJs get() = shadowOf(web).lastEvaluatedJavascript
    private val bridge get() = shadowOf(web).getJavascriptInterface("AndroidInterface") as TipsportWebInterface
    private val client get() = shadowOf(web).webViewClient

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    private fun pageFinished(url: String) {
        client.onPageFinished(web, url)
        rule.waitForIdle()
    }

    /**
     * The request objects return fixed values apart from the URL, which is all the stream helper
     * varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun stream() {
        // An .m3u8 request through shouldInterceptRequest is how these tests simulate the page
        // starting a stream.
        client.shouldInterceptRequest(web, request("https://cdn.example/live/playlist.m3u8"))
        rule.waitForIdle()
    }

    /**
     * Sends a full press, down then up, through the activity's own key dispatch rather than
     * through a focused view.
     */
    private fun key(code: Int) {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        rule.waitForIdle()
    }

    private fun toggleCursor() {
        rule.onNodeWithText("Kurzor").performClick()
        rule.waitForIdle()
    }

    private fun back() {
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    private fun showLive() {
        bridge.updateCurrentUrl("https://www.tipsport.cz/live")
        // The lists arrive as JSON strings, as the page script sends them. Match indexes need not
        // follow list order: here 3 comes before 0.
        bridge.updateSports("""[{"id":"0","name":"Fotbal"},{"id":"1","name":"Lední hokej"}]""")
        bridge.updateMatches("""[{"name":"Vsetín - Zlín","index":3,"isVsetin":true},{"name":"Praha - Brno","index":0,"isVsetin":false}]""")
        rule.waitForIdle()
    }

    @Test
    fun startShowsBothPanelsWithTheBrowserOnTheLoginPage() {
        rule.onNodeWithText("Tipsport TV").assertExists()
        rule.onNodeWithText("Kurzor").assertExists()
        rule.onNodeWithText("Přihlaste se nebo vyčkejte na načtení...").assertExists()
        assertEquals("https://www.tipsport.cz/prihlaseni", shadowOf(web).lastLoadedUrl)
        assertTrue(client is TipsportWebViewClient)
        assertTrue(shadowOf(web).webChromeClient is TipsportChromeClient)
        assertTrue(web.settings.javaScriptEnabled)
    }

    @Test
    fun loginScriptGoesOnlyToHttpsTipsportLoginPages() {
        pageFinished("https://www.tipsport.cz/prihlaseni")
        // Without saved settings the default account is filled in. Only https pages on the exact
        // host get the script: plain http, a look-alike host and the host inside a path get none.
        assertTrue(lastJs.contains("setNativeValue(emailField, 'user@mail.example')"))
        for (url in listOf("http://www.tipsport.cz/prihlaseni", "https://xtipsport.cz/prihlaseni", "https://evil.example/tipsport.cz/prihlaseni")) {
            pageFinished(url)
            assertFalse(url, lastJs.contains("setNativeValue"))
        }
    }

    @Test
    fun loginScriptTakesTheAccountFromTheAppSettings() {
        rule.activity.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
            .putString("email", "tv@mail.example").putString("password", "tajne").commit()
        // recreate builds a fresh activity, so the client is constructed again with the saved
        // credentials.
        rule.activityRule.scenario.recreate()
        pageFinished("https://www.tipsport.cz/prihlaseni")
        assertTrue(lastJs.contains("setNativeValue(emailField, 'tv@mail.example')"))
        assertTrue(lastJs.contains("setNativeValue(passField, 'tajne')"))
    }

    @Test
    fun loginScriptEscapesQuotesAndBackslashes() {
        val flag = mutableStateOf(false)
        // The client is built directly with awkward credentials; one flag state fills all three
        // Boolean slots, since only escaping is checked here.
        TipsportWebViewClient(flag, rule.activity, flag, mutableStateOf(""), "a'b@mail.example", "p\\'q", flag)
            .onPageFinished(web, "https://www.tipsport.cz/prihlaseni")
        assertTrue(lastJs.contains("setNativeValue(emailField, 'a\\'b@mail.example')"))
        // p\'q must become p\\\'q, which needs backslashes doubled before quotes are escaped; the
        // other order would double the backslash added for the quote.
        assertTrue(lastJs.contains("setNativeValue(passField, 'p\\\\\\'q')"))
    }

    @Test
    fun homePageMovesToLive() {
        pageFinished("https://www.tipsport.cz/")
        assertTrue(lastJs.contains("setTimeout") && lastJs.contains("window.location.href = \"https://www.tipsport.cz/live\""))
    }

    @Test
    fun liveOverviewIsFilledFromThePageAndKeepsItsListsOnAMalformedUpdate() {
        pageFinished("https://www.tipsport.cz/live")
        // The expected live-page script marks itself as running in window.globalManagerRunning.
        assertTrue(lastJs.contains("window.globalManagerRunning = true"))
        bridge.updateCurrentUrl("https://www.tipsport.cz/live")
        rule.waitForIdle()
        rule.onNodeWithText("Načítám sporty…").assertExists()
        bridge.updateSports("""[{"id":"0","name":"Fotbal"}]""")
        rule.waitForIdle()
        rule.onNodeWithText("Fotbal").assertExists()
        rule.onNodeWithText("Žádné živé zápasy se streamem").assertExists()

        showLive()
        // Three bad updates follow: a sport with no name, a match with a non-numeric index and
        // plain text. Each must be dropped whole, so the lists from showLive stay as they were and
        // are neither emptied nor partly replaced.
        bridge.updateSports("""[{"id":"0"}]""")
        bridge.updateMatches("""[{"name":"Rest","index":"x","isVsetin":false}]""")
        bridge.updateMatches("not json")
        rule.waitForIdle()
        rule.onNodeWithText("Lední hokej").assertExists()
        rule.onNodeWithText("Vsetín - Zlín").assertExists()
        rule.onNodeWithText("Praha - Brno").assertExists()
        rule.onNodeWithText("Žádné živé zápasy se streamem").assertDoesNotExist()
    }

    @Test
    fun pickingASportOrAMatchRunsThePageFunction() {
        showLive()
        rule.onNodeWithText("Lední hokej").performClick()
        assertEquals("javascript:if(window.clickSport) window.clickSport(\"1\");", lastJs)
        rule.onNodeWithText("Vsetín - Zlín").performClick()
        assertEquals("javascript:if(window.clickMatch) window.clickMatch(3);", lastJs)
    }

    @Test
    fun matchPageShowsOnlyTheBackButtonWhichLoadsLive() {
        showLive()
        // A match-detail URL replaces both lists with the back button alone, and pressing it loads
        // the live URL rather than going back in history.
        bridge.updateCurrentUrl("https://www.tipsport.cz/live/zapas/vsetin-zlin/123")
        rule.waitForIdle()
        rule.onNodeWithText("Fotbal").assertDoesNotExist()
        rule.onNodeWithText("Vsetín - Zlín").assertDoesNotExist()
        rule.onNodeWithText("Zpět").performClick()
        assertEquals("https://www.tipsport.cz/live", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun streamOpensAPlayerOnceUntilTheMatchPageIsLeft() {
        val app = shadowOf(rule.activity.application)
        // The stream opens a player from a match page, and a second stream request on the same
        // page starts nothing.
        pageFinished("https://www.tipsport.cz/live/zapas/vsetin-zlin/123")
        stream()
        val player = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals("video/*", player.type)
        assertEquals("https://cdn.example/live/playlist.m3u8", player.dataString)
        assertEquals("Otevírám stream...", ShadowToast.getTextOfLatestToast())
        stream()
        assertNull(app.nextStartedActivity)

        // Loading the match URL again lets the next assert show a fresh load of the live page,
        // first after back and then after a pause and resume.
        web.loadUrl("https://www.tipsport.cz/live/zapas/vsetin-zlin/123")
        back()
        assertEquals("https://www.tipsport.cz/live", shadowOf(web).lastLoadedUrl)
        web.loadUrl("https://www.tipsport.cz/live/zapas/vsetin-zlin/123")
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals("https://www.tipsport.cz/live", shadowOf(web).lastLoadedUrl)

        pageFinished("https://www.tipsport.cz/live")
        app.checkActivities(true)
        stream()
        assertEquals("Nenašel se přehrávač videa (např. VLC)", ShadowToast.getTextOfLatestToast())
        app.checkActivities(false)
        stream()
        assertEquals("video/*", app.nextStartedActivity.type)
    }

    @Test
    fun fullscreenViewCoversTheWindowOneAtATimeUntilBackOrThePageClosesIt() {
        val chrome = shadowOf(web).webChromeClient
        val decor = rule.activity.window.decorView as ViewGroup
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        val video = View(rule.activity)
        // A second custom view is refused while one is shown: its own hide callback runs at once.
        chrome.onShowCustomView(video, callback)
        var refused = false
        chrome.onShowCustomView(View(rule.activity)) { refused = true }
        assertTrue(refused)
        assertEquals(decor, video.parent)
        // Back detaches the view from the decor and calls the first callback once; a later
        // onHideCustomView from the page does the same, bringing the count to 2.
        back()
        assertEquals(1, hidden)
        assertNull(video.parent)

        chrome.onShowCustomView(video, callback)
        chrome.onHideCustomView()
        assertEquals(2, hidden)
        assertNull(video.parent)
    }

    @Test
    fun cursorModeMovesTapsScrollsAndLeaves() {
        val touches = mutableListOf<Pair<Float, Float>>()
        // Records each ACTION_DOWN position, so synthesized taps can be checked in WebView pixels.
        web.setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN) touches += e.x to e.y; true }
        // The clock is advanced a second before each toggle that must take effect; a toggle right
        // after leaving cursor mode leaves it off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        toggleCursor()
        assertEquals("javascript:if(window.ttvSetCursor) window.ttvSetCursor(true);", lastJs)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The cursor starts at the WebView's centre, and each D-pad step moves it 48 px, so left
        // then down gives centre x − 48, y + 48.
        assertEquals(web.measuredWidth / 2f to web.measuredHeight / 2f, touches.last())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals(web.measuredWidth / 2f - 48 to web.measuredHeight / 2f + 48, touches.last())
        // Enough right and up presses run past the edges, where the cursor is clamped to x = width
        // − 8 and y = 0; on a 960 px width that takes 21 right presses.
        repeat(web.measuredWidth / 48 + 1) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        repeat(web.measuredHeight / 48 + 1) { key(KeyEvent.KEYCODE_DPAD_UP) }
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals(web.measuredWidth - 8f to 0f, touches.last())
        // Up at the top edge scrolls the page by −320 instead of moving the cursor, and down at
        // the bottom scrolls by 320.
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(lastJs.contains("})(-320);"))
        repeat(web.measuredHeight / 48 + 1) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(lastJs.contains("})(320);"))

        back()
        assertEquals("javascript:if(window.ttvSetCursor) window.ttvSetCursor(false);", lastJs)
        toggleCursor()
        assertTrue(lastJs.endsWith("ttvSetCursor(false);"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        toggleCursor()
        assertTrue(lastJs.endsWith("ttvSetCursor(true);"))
        // The page can also end cursor mode through the bridge.
        bridge.exitCursorMode()
        rule.waitForIdle()
        assertTrue(lastJs.endsWith("ttvSetCursor(false);"))
    }

    @Test
    fun backGoesBackInHistoryOnlyWhenTheWebViewCanAndAfterFullscreenCursorAndStream() {
        // With no history, back does not call goBack.
        pageFinished("https://www.tipsport.cz/live")
        back()
        assertEquals(0, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(true)
        pageFinished("https://www.tipsport.cz/live/zapas/vsetin-zlin/123")
        stream()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        toggleCursor()
        val video = View(rule.activity)
        shadowOf(web).webChromeClient.onShowCustomView(video) {}
        web.loadUrl("https://www.tipsport.cz/live/zapas/vsetin-zlin/123")
        // Back peels layers in order: first the fullscreen view while cursor mode stays on, then
        // cursor mode with no load, then the match page by loading live. Only on the live page
        // with history does it call goBack.
        back()
        assertNull(video.parent)
        assertTrue(lastJs.endsWith("ttvSetCursor(true);"))
        back()
        assertTrue(lastJs.endsWith("ttvSetCursor(false);"))
        assertEquals("https://www.tipsport.cz/live/zapas/vsetin-zlin/123", shadowOf(web).lastLoadedUrl)
        back()
        assertEquals("https://www.tipsport.cz/live", shadowOf(web).lastLoadedUrl)
        assertEquals(0, shadowOf(web).goBackInvocations)
        pageFinished("https://www.tipsport.cz/live")
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun listHelpersMapAPositionToItsItemsKeyOrContentType() {
        val items = listOf(TipsportSport("0", "Fotbal"), TipsportSport("7", "Tenis"))
        // Position 1 maps to the second sport, so the key selector yields 7 and the content-type
        // selector yields its name; DefaultContentType yields null for any position.
        assertEquals("7", ItemKeyAt({ (it as TipsportSport).id }, items)(1))
        assertEquals("Tenis", ItemContentTypeAt({ (it as TipsportSport).name }, items)(1))
        assertNull(ItemContentTypeAt(DefaultContentType, items)(0))
        assertNull(DefaultContentType("anything"))
    }
}
