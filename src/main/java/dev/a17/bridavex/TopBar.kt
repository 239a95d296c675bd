/*
 * The bar above every screen: below the status bar, a back button while there is somewhere to go
 * back to, and the app's mark and name on Home.
 */
package dev.a17.bridavex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.bridavex.localization.Text

/**
 * Back wins over the screen: Home with somewhere to go back to shows the button, not the mark, and
 * any other screen with nowhere to go back to gets an empty bar of the same height.
 */
@Composable
fun TopBar(screen: Screen, canGoBack: Boolean, onBack: () -> Unit) {
    val c = Nv.c
    // statusBarsPadding comes before height, so the 52 dp starts below the status bar instead of
    // including it.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(52.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (canGoBack) {
            // Clip before clickable bounds the press ripple to the 10 dp corners; the padding
            // after it widens the tap area.
            Row(
                Modifier.clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = onBack)
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon("chevron.left", null, tint = c.text, size = 22.dp)
                Text("Back", color = c.text, style = NvType.bodyMedium)
            }
        } else if (screen == Screen.Home) {
            // Mark and name sit 8 dp apart, 16 dp from the edge with the row's own padding.
            Spacer(Modifier.width(8.dp))
            EscoltaMark(size = 22.dp)
            Spacer(Modifier.width(8.dp))
            Text("Defender", color = c.text, style = Nv.eyebrow)
        }
    }
}
