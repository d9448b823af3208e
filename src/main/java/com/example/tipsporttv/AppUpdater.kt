package com.example.tipsporttv

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.URL

// Vydání aplikace popsané v release feedu.
data class AppRelease(val versionCode: Int, val versionName: String, val apkUrl: String)

object AppUpdater {
    // Adresa release feedu (JSON s versionCode, versionName a apkUrl).
    var feedUrl = "https://example.com/tipsporttv/release.json"

    /**
     * Returns the feed's release when its version code is greater than the given one, else null;
     * no answer or an unreadable feed also gives null.
     */
    suspend fun fetchNewerRelease(currentVersionCode: Int): AppRelease? = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject(URL(feedUrl).readText())
            AppRelease(json.getInt("versionCode"), json.getString("versionName"), json.getString("apkUrl"))
                .takeIf { it.versionCode > currentVersionCode }
        } catch (e: Exception) {
            null
        }
    }
}

/**
 * Downloads the release's APK into cache/updates (res/xml/file_paths), reporting whole percentages
 * 0..99, then 100, and hands it to the package installer. Any failure calls onFailed(true). The
 * callbacks run on the main thread, whatever scope calls this.
 */
suspend fun downloadUpdate(context: Context, release: AppRelease, onProgress: (Int) -> Unit, onFailed: (Boolean) -> Unit) =
    withContext(Dispatchers.Main) {
        try {
            val apk = withContext(Dispatchers.IO) {
                val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
                val connection = URL(release.apkUrl).openConnection()
                val total = connection.contentLengthLong
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var shown = 0
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            val percent = if (total > 0) (done * 100 / total).toInt().coerceAtMost(99) else 0
                            if (percent != shown) {
                                shown = percent
                                withContext(Dispatchers.Main) { onProgress(percent) }
                            }
                        }
                    }
                }
                file
            }
            onProgress(100)
            val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Exception) {
            onFailed(true)
        }
    }
