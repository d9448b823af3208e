/*
 * Tests the update path against a local HTTP server that serves the release feed and the APK from
 * companion state shared by every test. The APK handler sends half the bytes and then blocks on a
 * latch, so the test can see the progress text hold at 50 % before letting the rest through. The
 * init block runs for each test instance and resets the feed, the APK status and
 * AppUpdater.feedUrl, because the companion and AppUpdater outlive a single test.
 */
package com.example.tipsporttv

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    companion object {
        /**
         * A repeating 0..250 byte pattern, so a dropped, doubled or misplaced chunk changes the
         * file and fails the final byte comparison.
         */
        val apk = ByteArray(40_000) { (it % 251).toByte() }
        var feed = ""
        var apkStatus = 200
        val halfSent = CountDownLatch(1)
        /**
         * Port 0 lets the system choose a free loopback port; base is built from the port actually
         * bound.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/release.json") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(feed.toByteArray()) } }
            createContext("/update.apk") {
                // The full length lets the downloader compute percentages, for example 20,000 of
                // 40,000 bytes gives 50. For a non-200 status, -1 sends headers with no body.
                it.sendResponseHeaders(apkStatus, if (apkStatus == 200) apk.size.toLong() else -1)
                it.responseBody.use { body ->
                    if (apkStatus == 200) {
                        body.write(apk, 0, apk.size / 2)
                        body.flush()
                        // Blocks this server thread until the test counts down, so the download
                        // stays at 50 % long enough for that label to be awaited.
                        halfSent.await()
                        body.write(apk, apk.size / 2, apk.size / 2)
                    }
                }
            }
            start()
        }
        val base = "http://localhost:${server.address.port}"
    }

    init {
        // The feed offers version code 3, so fetchNewerRelease(2) returns this release while 3 and
        // 4 return null.
        feed = """{"versionCode":3,"versionName":"1.2","apkUrl":"$base/update.apk"}"""
        apkStatus = 200
        AppUpdater.feedUrl = "$base/release.json"
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(label: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    private fun pressBanner(label: String, next: String) {
        waitFor(label)
        rule.onNodeWithText(label).performClick()
        waitFor(next)
    }

    // FileProvider keeps its first roots for the whole run, so one test covers the download's paths.
    @Test
    fun newerReleaseIsDownloadedWithProgressAndHandedToTheInstallerAfterARetry() {
        // With a 404 the connection's getInputStream throws, so downloadUpdate calls onFailed and
        // no installer activity starts; the status is then set to 200 and the download is retried
        // from the failure banner.
        apkStatus = 404
        pressBanner("Aktualizace 1.2 – stáhnout", "Aktualizace selhala – zkusit znovu")
        assertNull(shadowOf(rule.activity.application).nextStartedActivity)
        apkStatus = 200
        pressBanner("Aktualizace selhala – zkusit znovu", "Stahuji aktualizaci… 50 %")
        halfSent.countDown()
        waitFor("Instaluji…")
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The authority is the application id plus .fileprovider, as downloadUpdate builds it, and
        // the path is the file under the cache's updates folder.
        assertEquals("content://com.example.tipsporttv.fileprovider/updates/update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(rule.activity.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun noReleaseUnlessTheFeedOffersANewerReadableOne() = runBlocking {
        // Only a strictly greater code counts, so the offered 3 gives null for 3 and 4. A non-JSON
        // body and a path with no handler both end in the caught exception and null.
        assertNull(AppUpdater.fetchNewerRelease(3))
        assertNull(AppUpdater.fetchNewerRelease(4))
        feed = "<html>"
        assertNull(AppUpdater.fetchNewerRelease(2))
        AppUpdater.feedUrl = "$base/missing.json"
        assertNull(AppUpdater.fetchNewerRelease(2))
    }
}
