/*
 * Takes one incoming upload and routes it by content. The first 256 KiB is read as a probe. If
 * that probe is the whole body and looks like text, it is either opened as a link or put on the
 * clipboard. Otherwise the probe and then the rest of the stream are copied, in that order, into a
 * new pending Downloads entry, which is published only after a complete copy and deleted on any
 * failure. Every path returns a Report with a user message and a JSON status whose ok flag tells
 * success.
 */
package dev.a17.bridavex.link

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import org.json.JSONObject

/**
 * Receives what the iPhone sends and decides by content:
 *
 *  • short text that is a single http(s) link (also one wrapped in a plist `URL` entry)
 *    → opened in the default browser;
 *  • any other short text → the clipboard;
 *  • anything else → saved to Download/Defender via MediaStore, up to [MAX_BYTES].
 *    A partial file is removed on failure.
 */
object Inbox {

    private const val MAX_BYTES = 500_000_000L

    private fun unescapeXml(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")

    fun receive(ctx: Context, body: InputStream, contentType: String?): Report {
        // readNBytes blocks until it has 256 KiB or the stream ends, so a probe shorter than that
        // holds the entire body.
        val probe = body.readNBytes(256 * 1024)
        if (probe.isEmpty()) return Report("Nothing arrived. Share a link, text, photo or file.",
            JSONObject().put("ok", false))

        // Short text: unwrap a plist URL entry, open a lone link, copy anything else.
        if (probe.size < 256 * 1024 && looksLikeText(probe)) {
            val raw = String(probe, Charsets.UTF_8).trim()
            // Only the first URL entry is used, and its value replaces the raw text.
            val urlMatch = Regex("<key>URL</key>\\s*<string>([^<]+)</string>").find(raw)
            val text = urlMatch?.groupValues?.get(1)?.trim()?.let { unescapeXml(it) } ?: raw
            // The whole trimmed text must be one http or https token with no whitespace; a link
            // followed by any other words goes to the clipboard instead.
            val isLink = text.matches(Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)) && !text.contains('\n')
            return if (isLink) {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // When no host can be read from the link, the full text is shown instead.
                val host = Uri.parse(text).host
                Report("🔗 Opened on Defender: ${host ?: text}", JSONObject().put("ok", true).put("kind", "link"))
            } else {
                val cm = ctx.getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText("From iPhone", text))
                notify(ctx, 31, "From your iPhone (copied)", text.take(400))
                Report("📋 Copied to Defender's clipboard (${text.length} characters).",
                    JSONObject().put("ok", true).put("kind", "text").put("chars", text.length))
            }
        }

        // Binary content: save it under a time-stamped name.
        val (ext, mime) = sniff(probe, contentType)
        val name = "iPhone-${stamp()}.$ext"
        val resolver = ctx.contentResolver
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/Defender")
            // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes and the
            // flag is cleared.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: return Report("Couldn't save the file on Defender.", JSONObject().put("ok", false))
        var total = 0L
        val ok = try {
            resolver.openOutputStream(uri)!!.use { out ->
                SequenceInputStream(ByteArrayInputStream(probe), body).use { tail ->
                    val buf = ByteArray(64 * 1024); var n: Int
                    while (tail.read(buf).also { n = it } >= 0) {
                        total += n
                        // total counts the probe bytes too, so a 600,000,000-byte upload stops as
                        // soon as the running sum passes 500,000,000, and the catch then reports
                        // failure.
                        if (total > MAX_BYTES) error("too large")
                        out.write(buf, 0, n)
                    }
                }
            }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
            true
        } catch (e: Exception) {
            false
        }
        if (!ok) {
            resolver.delete(uri, null, null) // never leave a partial file behind
            // The reason is chosen from total: past the limit means the file was too big, and
            // anything else is put down to the connection.
            return Report("The transfer didn't finish (${if (total > MAX_BYTES) "over 500 MB" else "connection dropped"}). Nothing was saved.",
                JSONObject().put("ok", false))
        }
        // Tapping the notification opens the file in an app that handles its type.
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        notify(ctx, 32, "${if (mime.startsWith("image/")) "Photo"
            else if (mime.startsWith("video/")) "Video" else "File"} from your iPhone",
            "$name · ${human(total)} · Downloads/Defender", open)
        return Report("💾 Saved $name (${human(total)}) to Defender's Downloads/Defender folder.",
            JSONObject().put("ok", true).put("kind", "file").put("name", name).put("bytes", total))
    }
}
