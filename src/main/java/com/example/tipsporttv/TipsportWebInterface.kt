/*
 * Receives page data from JavaScript in a WebView and hands it to the app through the four
 * callbacks given at construction. The JSON arrays for sports and matches are parsed into lists
 * before being passed on, while the URL and the cursor-exit signal go straight through. The
 * WebView calls these methods on its own background thread, not the main thread, so the callbacks
 * run there too.
 */
package com.example.tipsporttv

import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

class TipsportWebInterface(
    private val onSportsUpdated: (List<TipsportSport>) -> Unit,
    private val onMatchesUpdated: (List<TipsportMatch>) -> Unit,
    private val onUrlUpdated: (String) -> Unit,
    private val onExitCursorMode: () -> Unit
) {
    @JavascriptInterface
    fun exitCursorMode() {
        onExitCursorMode()
    }

    @JavascriptInterface
    fun updateSports(json: String) {
        // If the JSON is malformed or any element lacks a key, the exception is printed and the
        // callback is skipped. An empty array still sends an empty list.
        try {
            val array = JSONArray(json)
            val sports = mutableListOf<TipsportSport>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                sports.add(TipsportSport(obj.getString("id"), obj.getString("name")))
            }
            onSportsUpdated(sports)
        } catch (e: Exception) { e.printStackTrace() }
    }

    @JavascriptInterface
    fun updateMatches(json: String) {
        try {
            val array = JSONArray(json)
            val matches = mutableListOf<TipsportMatch>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // getInt and getBoolean throw on values they cannot coerce, so one bad match drops
                // the whole batch.
                matches.add(TipsportMatch(
                    obj.getString("name"), 
                    obj.getInt("index"),
                    obj.getBoolean("isVsetin")
                ))
            }
            onMatchesUpdated(matches)
        } catch (e: Exception) { e.printStackTrace() }
    }

    @JavascriptInterface
    fun updateCurrentUrl(url: String) {
        onUrlUpdated(url)
    }
}
