package dev.a17.bridavex.link

import android.content.Context
import java.io.File
import java.net.URLEncoder

/**
 * The .shortcut files kept in the app's files dir, and the page that
 * lists them for installing.
 */
object ShortcutFiles {
    /**
     * Creates the folder on every call, so list and file never run against a missing directory.
     */
    fun dir(ctx: Context) = File(ctx.filesDir, "shortcuts").apply { mkdirs() }

    /**
     * listFiles returns null when the folder cannot be read, and that case yields an empty list.
     */
    fun list(ctx: Context): List<File> =
        dir(ctx).listFiles { f -> f.name.endsWith(".shortcut") }
            ?.sortedBy { it.name }
            ?: emptyList()

    /**
     * Matches only against names from the folder listing, so a name containing path parts never
     * resolves to a file.
     */
    fun file(ctx: Context, name: String): File? = list(ctx).find { it.name == name }

    fun page(ctx: Context, key: String): String {
        val k = URLEncoder.encode(key, "UTF-8")
        val rows = list(ctx).joinToString("") { f ->
            val label = f.name.removeSuffix(".shortcut")
            // URLEncoder uses form encoding, which turns spaces into "+", so they are swapped for
            // %20 to suit a path. For example, "Lock door.shortcut" becomes
            // "Lock%20door.shortcut".
            val enc = URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
            "<a class=\"row\" href=\"/setup/$enc?key=$k\"><b>$label</b>" +
                "<span>Install ›</span></a>"
        }
        // When no files exist, the rows string is empty and the page shows a notice instead of the
        // list.
        return """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover"><title>Defender Shortcuts</title>
<style>:root{--bg:#0e0f11;--s:#16181b;--l:#2b2f34;--t:#ece8e1;--m:#8b9096;--r:#e5332a}body{margin:0;background:var(--bg);color:var(--t);font-family:-apple-system,system-ui;padding:calc(env(safe-area-inset-top) + 22px) 16px 40px}
.e{font:600 11px ui-monospace,Menlo;letter-spacing:.14em;color:var(--r);text-transform:uppercase}h1{font:800 40px/1 -apple-system;text-transform:uppercase;margin:6px 0 14px}
.k{color:var(--m);font-size:14px;line-height:1.5}.row{display:flex;justify-content:space-between;align-items:center;padding:15px 0;border-bottom:1px solid var(--l);color:var(--t);text-decoration:none}.row span{color:var(--r);font:600 11px ui-monospace,Menlo;letter-spacing:.1em;text-transform:uppercase}
ol{color:var(--m);font-size:14px;line-height:1.6;padding-left:20px}</style></head><body>
<div class="e">Escolta · Defender</div><h1>iPhone shortcuts</h1>
<ol><li>Tap a shortcut below, then <b>Download</b>.</li><li>Open Safari's ⋯ menu → <b>Downloads</b> → tap the file → <b>Add Shortcut</b> (choose <b>Replace</b> if you already have it).</li><li>The first run asks to connect to Defender: tap <b>Allow</b>.</li></ol>
${if (rows.isEmpty()) "<p class=\"k\">No shortcut files on Defender yet.</p>" else rows}<p class="k" style="margin-top:18px">These files contain your Link key: don't share them.</p></body></html>"""
    }
}
