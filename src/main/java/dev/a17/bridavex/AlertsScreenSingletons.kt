/*
 * Holds the alerts screen's fixed pieces as composable lambdas: the page header, the modes
 * heading, numbered section headings one to five, button labels, and the device-naming dialog's
 * title and hint. Because each value lives in an object, it is built once and every access returns
 * the same lambda rather than a new one per composition. All labels use the localization Text.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.bridavex.localization.Text

object AlertsScreenSingletons {
    /**
     * The LazyItemScope receiver means these header lambdas are passed as lazy list item content.
     */
    internal val watchesHeader: @Composable LazyItemScope.() -> Unit = {
        PageHeader("What it watches", "Defender tells your iPhone when something happens, as a normal notification.")
    }
    internal val modesHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("Modes")
    }
    internal val yourIphoneHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("1 · Your iPhone")
    }
    internal val watchHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("2 · What to watch")
    }
    internal val machineFinishedHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("3 · Machine finished")
    }
    internal val someoneHomeHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("4 · Someone home")
    }
    internal val backgroundWatchesHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("5 · Background watches")
    }
    /**
     * The RowScope receiver fits button content slots. cancelButtonText and cancelDialogButtonText
     * show the same label but remain separate values.
     */
    internal val turnOnButtonText: @Composable RowScope.() -> Unit = {
        Text("Turn on")
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    internal val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val nameDeviceTitle: @Composable () -> Unit = {
        Text("Name this device", style = NvType.title3)
    }
    internal val nameDeviceHint: @Composable () -> Unit = {
        Text("e.g. Marlo")
    }
}
