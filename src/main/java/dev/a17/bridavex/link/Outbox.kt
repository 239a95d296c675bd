/*
 * Stores each shared item as a JSON metadata file under a random hex id, plus a .bin data file
 * when a stream was shared, and renders HTML pages from them. add is the write path: it classifies
 * the share intent, copies any stream, writes the metadata, prunes old entries, then sends a
 * notification whose link points at the item's page. item and all read the metadata back, and
 * textPage and listPage turn it into pages through page and esc.
 */
package dev.a17.bridavex.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONObject

/**
 * "Share → Send to iPhone": queues a link, some text, or a file here, reachable at
 * http://<host>:8642/outbox/<id>, and announces it through [Ntfy].
 */
object Outbox {

    /**
     * Upper bound on stored entries: add deletes every metadata file past the 30 newest by
     * modification time, together with its .bin.
     */
    private const val KEEP = 30

    fun dir(ctx: Context): File = File(ctx.filesDir, "outbox").apply { mkdirs() }

    private fun meta(ctx: Context, id: String) = File(dir(ctx), "$id.json")
    fun data(ctx: Context, id: String) = File(dir(ctx), "$id.bin")

    data class Item(
        val id: String,
        val kind: String, // text | link | file
        val title: String,
        val mime: String,
        val at: Long,
        val text: String?,
    )

    fun item(ctx: Context, id: String): Item? {
        // Any id that is not exactly 32 lowercase hex characters yields null, so lookups only ever
        // touch file names of that shape inside dir.
        if (!id.matches(Regex("^[0-9a-f]{32}$"))) return null
        val meta = meta(ctx, id).takeIf { it.exists() } ?: return null
        val j = JSONObject(meta.readText())
        // A missing or empty text field comes back as null, because org.json drops a key put with
        // a null value and optString then returns an empty string.
        return Item(
            id,
            j.getString("kind"),
            j.getString("title"),
            j.getString("mime"),
            j.getLong("at"),
            j.optString("text").ifEmpty { null },
        )
    }

    /**
     * Newest first by metadata modification time; files whose names fail item's id check are
     * dropped.
     */
    fun all(ctx: Context): List<Item> =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .mapNotNull { item(ctx, it.name.removeSuffix(".json")) }

    /** The Share target: classifies what arrived, stores it, and pushes to the tray. */
    fun add(ctx: Context, intent: Intent): String {
        val id = randomId()
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
        // Only content: URIs count as a stream; anything else falls through to the text branches.
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.takeIf { it.scheme == "content" }

        // A stream wins over text. Text becomes a link only when the whole trimmed string is one
        // http or https URL with no whitespace, so a URL followed by a word stays text.
        val (kind, title, mime) = when {
            stream != null -> {
                val mime = intent.type
                    ?: ctx.contentResolver.getType(stream)
                    ?: "application/octet-stream"
                val name = ctx.contentResolver.query(stream, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                    ?: "file"
                // The data copy completes before the metadata is written, so an entry's metadata
                // appears only after its bytes are stored; a null input stream throws here and
                // nothing is recorded.
                ctx.contentResolver.openInputStream(stream)!!.use { input ->
                    data(ctx, id).outputStream().use { input.copyTo(it) }
                }
                Triple("file", name, mime)
            }
            text != null && text.matches(Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)) ->
                Triple("link", text, "text/uri-list")
            // The title keeps the first 60 characters, while the full text is still stored under
            // text.
            text != null -> Triple("text", text.take(60), "text/plain")
            else -> return "Nothing to send."
        }

        meta(ctx, id).writeText(
            JSONObject()
                .put("kind", kind).put("title", title).put("mime", mime)
                .put("at", System.currentTimeMillis()).put("text", text).toString(),
        )

        // Keep only the newest KEEP entries; delete the rest with their data files.
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(KEEP)
            ?.forEach { old ->
                old.delete(); File(dir(ctx), old.name.removeSuffix(".json") + ".bin").delete()
            }

        val host = reachableHost(ctx)
        val desc = when {
            // Link descriptions show only the URL's host, and file sizes come from the .bin
            // length.
            kind == "link" -> "Link: ${Uri.parse(text ?: "").host}"
            kind == "text" -> "Text (${(text ?: "").length} characters)"
            mime.startsWith("image/") -> "Photo (${human(data(ctx, id).length())})"
            mime.startsWith("video/") -> "Video (${human(data(ctx, id).length())})"
            else -> "File (${human(data(ctx, id).length())})"
        }
        // The click URL is omitted when reachableHost returns null, and the home Wi-Fi hint is
        // added only when tailnetIp returns null.
        Ntfy.send(
            ctx, "From Defender",
            "$desc. Tap to open" + (if (tailnetIp() == null) " (on your home Wi-Fi)" else "") + ".",
            3, listOf("outbox_tray"), host?.let { "http://$it:${LocalApi.PORT}/outbox/$id" },
        )
        return "Sent to your iPhone: $desc"
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped again;
     * "a<b" becomes "a&lt;b".
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Text gets a page with a Copy button. */
    fun textPage(item: Item): String {
        val when_ = java.text.SimpleDateFormat("d MMM · HH:mm", java.util.Locale.getDefault()).format(java.util.Date(item.at))
        // The button selects the full range of the read-only textarea, copies it with
        // document.execCommand, then relabels itself.
        return page(
            "From Defender",
            """
        <p class="k">${esc(when_)}</p>
        <textarea id="t" readonly>${esc(item.text ?: "")}</textarea>
        <button onclick="var t=document.getElementById('t');t.focus();t.select();t.setSelectionRange(0,999999);document.execCommand('copy');this.textContent='Copied ✓'">Copy</button>""",
        )
    }

    /** The tray: newest first. */
    fun listPage(ctx: Context, key: String): String {
        val rows = all(ctx).joinToString("") { i ->
            val icon = when {
                i.kind == "link" -> "🔗"
                i.kind == "text" -> "📝"
                i.mime.startsWith("image/") -> "🖼"
                else -> "📄"
            }
            """<a class="row" href="/outbox/${i.id}"><span>$icon</span><b>${esc(i.title)}</b><i>${java.text.SimpleDateFormat("d MMM HH:mm", java.util.Locale.getDefault()).format(java.util.Date(i.at))}</i></a>"""
        }
        return page("Defender Outbox", rows.ifEmpty { """<p class="k">Nothing yet. On Defender, Share → Send to iPhone.</p>""" })
    }

    /**
     * title is inserted unescaped and both callers pass fixed strings, while body is expected to
     * be HTML that is already escaped.
     */
    private fun page(title: String, body: String) = """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover"><title>$title</title>
<style>:root{--bg:#0e0f11;--s:#16181b;--l:#2b2f34;--t:#ece8e1;--m:#8b9096;--r:#e5332a}
body{margin:0;background:var(--bg);color:var(--t);font-family:-apple-system,system-ui;padding:calc(env(safe-area-inset-top) + 24px) 20px 40px}
h1{font:800 40px/1 -apple-system;text-transform:uppercase;margin:6px 0 18px}.e{font:600 11px ui-monospace,Menlo;letter-spacing:.14em;color:var(--r);text-transform:uppercase}
.k{color:var(--m);font-size:14px}textarea{width:100%;min-height:45vh;box-sizing:border-box;background:var(--s);color:var(--t);border:1px solid var(--l);border-radius:6px;padding:14px;font:16px/1.5 -apple-system}
button{width:100%;margin-top:12px;height:54px;border:0;border-radius:4px;background:var(--r);color:#fff;font:600 13px ui-monospace,Menlo;letter-spacing:.14em;text-transform:uppercase}
.row{display:flex;gap:12px;align-items:center;padding:14px 0;border-bottom:1px solid var(--l);color:var(--t);text-decoration:none}.row b{flex:1;font-weight:500;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.row i{color:var(--m);font:12px ui-monospace,Menlo;font-style:normal}
</style></head><body><div class="e">Escolta · Defender</div><h1>$title</h1>$body</body></html>"""
}
