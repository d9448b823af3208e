/*
 * Draws the left panel's entries for remote-control use. A sport entry and a match entry each send
 * a JavaScript call to the page's WebView, while fixed texts and icon-with-label rows fill the
 * empty states and the cursor and back buttons. Both clickable entries go through one private
 * button that tracks its own focus in remembered state and turns yellow with black text while
 * focused. Nothing here holds list state: the caller passes the selected sport id and the WebView.
 * When the WebView is null, a press does nothing.
 */
package com.example.tipsporttv

import android.webkit.WebView
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Sport v řádku nahoře; stisk přepne sport na stránce.
@Composable
fun SportItem(sport: TipsportSport, selectedSportId: String?, webView: WebView?) {
    // The id goes through JSONObject.quote, so it reaches the script as a quoted, escaped JS
    // string literal; id 1 gives clickSport("1"). Only the sport whose id equals selectedSportId
    // is drawn blue; a null selection leaves every sport dark grey.
    PanelButton(
        text = sport.name,
        idleColor = if (sport.id == selectedSportId) Color(0xFF005CA9) else Color(0xFF2C2C2E),
        script = "javascript:if(window.clickSport) window.clickSport(${JSONObject.quote(sport.id)});",
        webView = webView
    )
}

// Zápas se streamem; stisk otevře jeho detail na stránce.
@Composable
fun MatchItem(match: TipsportMatch, webView: WebView?) {
    // The index is an Int, so it is written into the script bare, without quotes; index 3 gives
    // clickMatch(3). Matches fill the panel width, while sports keep the default modifier.
    PanelButton(
        text = match.name,
        idleColor = Color(0xFF2C2C2E),
        script = "javascript:if(window.clickMatch) window.clickMatch(${match.index});",
        webView = webView,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun NoSportsMessage() {
    Text("Načítám sporty…", modifier = Modifier.padding(16.dp), color = Color.LightGray)
}

@Composable
fun NoMatchesMessage() {
    Text("Žádné živé zápasy se streamem", modifier = Modifier.padding(16.dp), color = Color.LightGray)
}

@Composable
fun ToggleIcon() {
    IconWithLabel(R.drawable.toggle_icon, "Kurzor")
}

@Composable
fun BackIcon() {
    IconWithLabel(R.drawable.back_icon, "Zpět")
}

// Tlačítko levého panelu: žluté s fokusem, jinak v dané barvě.
@Composable
private fun PanelButton(text: String, idleColor: Color, script: String, webView: WebView?, modifier: Modifier = Modifier) {
    // Remembered per button so the flag survives recomposition; onFocusChanged writes it, and
    // reading it in colors redraws the button as D-pad focus arrives or leaves.
    val focused = remember { mutableStateOf(false) }
    Button(
        onClick = { webView?.evaluateJavascript(script, null) },
        modifier = modifier.onFocusChanged { focused.value = it.isFocused },
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused.value) Color(0xFFF9DA00) else idleColor,
            contentColor = if (focused.value) Color.Black else Color.White
        )
    ) {
        Text(text = text)
    }
}

// The icon takes the button's content colour, so it stays readable whether focused or not.
@Composable
private fun IconWithLabel(icon: Int, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        // The 8 dp start padding separates the label from the 20 dp icon.
        Text(text = label, modifier = Modifier.padding(start = 8.dp))
    }
}
