/*
 * Keeps the link screen's fixed composables as object-held lambdas, which are created once and
 * reused. They cover the pairing page header and section heading for lazy list items, plus the
 * cancel label, title and warning of the new-key confirmation.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.bridavex.localization.Text

object LinkScreenSingletons {
    internal val linkCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val newKeyTitle: @Composable () -> Unit = {
        Text("Make a new key?", style = NvType.title3)
    }
    /**
     * Uses the small style beneath the title3 heading, so the warning reads as supporting text.
     */
    internal val newKeyWarning: @Composable () -> Unit = {
        Text("Every iPhone shortcut stops working until you reinstall them with the new key. Only do this if the shortcut files may have been shared.", style = NvType.small)
    }
    internal val yourIphoneHeader: @Composable LazyItemScope.() -> Unit = {
        PageHeader("Your iPhone", "Pair the Defender app on your iPhone: it then sees and controls this phone from anywhere, sealed with your key.")
    }
    internal val onYourIphoneHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("On your iPhone")
    }
}
