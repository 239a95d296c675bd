/*
 * Collects the main activity's fixed list headings, the glossary header and the unlock button
 * label as object-held lambdas that are built once and reused on every access. Unlike the other
 * screen files, this one imports Text from material3 rather than from the localization package.
 */
package dev.a17.bridavex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MainActivitySingletons {
    internal val unlockButtonText: @Composable RowScope.() -> Unit = {
        Text("Unlock", color = Nv.c.text, style = NvType.headline)
    }
    internal val readyHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("Ready")
    }
    /**
     * The count is read from Content.categories each time this heading composes, so it follows the
     * current size even though the lambda itself is shared.
     */
    internal val bladesHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("Blades", Content.categories.size.toString())
    }
    internal val basicsHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("The basics")
    }
    internal val whatItDoesHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("What it does")
    }
    internal val useItWhenHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("Use it when")
    }
    internal val fieldNotesHead: @Composable LazyItemScope.() -> Unit = {
        SectionHead("Field notes")
    }
    internal val glossaryHeader: @Composable LazyItemScope.() -> Unit = {
        PageHeader("Glossary", "Every technical word used in Defender, in plain language.")
    }
}
