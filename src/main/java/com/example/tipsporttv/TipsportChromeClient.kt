/*
 * Shows the WebView's fullscreen video view over the whole activity window and puts the normal
 * layout back afterwards. The shown view and its callback live in Compose MutableState objects
 * shared with the caller. onShowCustomView fills them and onHideCustomView clears them, so the
 * caller can read them to tell whether fullscreen is active. Both methods return at once when
 * context is not an Activity.
 */
package com.example.tipsporttv

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

import androidx.compose.runtime.MutableState

// Třída pro správu Fullscreen přehrávače WebView
class TipsportChromeClient(
    private val context: Context,
    private val customView: MutableState<View?>,
    private val customViewCallback: MutableState<WebChromeClient.CustomViewCallback?>
) : WebChromeClient() {

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second show request while a view is already on screen is refused by telling its
        // callback at once that the view is hidden.
        if (customView.value != null) {
            callback?.onCustomViewHidden()
            return
        }
        val activity = context as? Activity ?: return
        val decorView = activity.window.decorView as ViewGroup
        customView.value = view
        customViewCallback.value = callback
        view?.setBackgroundColor(Color.BLACK)
        decorView.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Skrytí systémových panelů pro zobrazení přes celou obrazovku
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    override fun onHideCustomView() {
        val activity = context as? Activity ?: return
        val decorView = activity.window.decorView as ViewGroup
        // The view is removed and the state cleared before the callback is told the view is
        // hidden.
        decorView.removeView(customView.value)
        customView.value = null
        customViewCallback.value?.onCustomViewHidden()
        customViewCallback.value = null

        // Navrácení obrazu na standardní WebView či appku (zrušení fullscreen režimu)
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
