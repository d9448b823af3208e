// Stand-in for androidx.tv:tv-material, which no registry here serves. It holds only the members
// that the app's theme calls and hands them on to androidx.compose.material3, which does the work,
// so the theme's colours and type reach the material3 Buttons and Texts that the screen draws.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

class ColorScheme internal constructor(internal val material3: androidx.compose.material3.ColorScheme)

fun darkColorScheme(primary: Color, secondary: Color, tertiary: Color) = ColorScheme(
    androidx.compose.material3.darkColorScheme(primary = primary, secondary = secondary, tertiary = tertiary)
)

fun lightColorScheme(primary: Color, secondary: Color, tertiary: Color) = ColorScheme(
    androidx.compose.material3.lightColorScheme(primary = primary, secondary = secondary, tertiary = tertiary)
)

class Typography(bodyLarge: TextStyle) {
    internal val material3 = androidx.compose.material3.Typography(bodyLarge = bodyLarge)
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, typography: Typography, content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(
        colorScheme = colorScheme.material3,
        typography = typography.material3,
        content = content
    )
}
