/*
 * Turns user text into an NDEF message and writes it to a scanned NFC tag. ndefFor() picks a URI
 * record or a text record, and writeTag() reports which kind it wrote. writeTag() first tries a
 * tag that already speaks NDEF, checking for read-only and capacity before writing. Only if that
 * tech is absent does it try formatting a blank tag with the message. Every result, success or
 * refusal, comes back as a Report with a readable line and a JSON body.
 */
package dev.a17.bridavex.link

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Does this text start with a scheme worth a URI record? */
internal fun looksLikeUri(s: String) =
    Regex("^(https?://|mailto:|tel:|sms:|geo:|WIFI:)", RegexOption.IGNORE_CASE)
        .containsMatchIn(s.trim())

/** Build the NDEF message for what we're writing: a URI record for
 *  links and other recognised schemes (including WIFI: strings), a text
 *  record for everything else. */
fun ndefFor(text: String): NdefMessage {
    val t = text.trim()
    val rec = if (looksLikeUri(t)) NdefRecord.createUri(t)
    else NdefRecord.createTextRecord("en", t)
    return NdefMessage(arrayOf(rec))
}

/** Write an NDEF message to a tag. Returns a human result. */
fun writeTag(tag: Tag, msg: NdefMessage): Report {
    // This is the encoded size of the whole message, which is compared against the tag's capacity
    // below.
    val size = msg.byteArrayLength
    // what's being written, for the report
    val isUri = msg.records[0].let {
        // Only the first record is checked; ndefFor always builds exactly one record, and a
        // well-known record with URI type counts as a link.
        it.tnf == NdefRecord.TNF_WELL_KNOWN && it.type.contentEquals(NdefRecord.RTD_URI)
    }
    val what = if (isUri) "link" else "text"
    val ndef = Ndef.get(tag)
    if (ndef != null) {
        // `use` closes the tag connection whether a report is returned or the write throws.
        return ndef.use { n ->
            n.connect()
            // The read-only check comes before the size check, so a locked tag is reported as
            // locked even if the message would also be too large.
            if (!n.isWritable) Report(
                "🔒 That tag is locked (read-only). Nothing was written.",
                JSONObject().put("written", false).put("reason", "read-only")
            ) else if (n.maxSize < size) Report(
                "📏 Too long for that tag: needs $size bytes, the tag holds " +
                    "${n.maxSize}. Use a bigger tag (NTAG215/216) or shorter text.",
                JSONObject().put("written", false).put("reason", "too-large")
                    .put("needed", size).put("capacity", n.maxSize)
            ) else {
                n.writeNdefMessage(msg)
                Report(
                    "✅ Wrote a $what to the tag ($size of ${n.maxSize} bytes, ${n.type.substringAfterLast('.')}).",
                    JSONObject().put("written", true).put("kind", what)
                        .put("bytes", size).put("capacity", n.maxSize)
                )
            }
        }
    }
    val fmt = NdefFormatable.get(tag)
    if (fmt != null) {
        return fmt.use { f ->
            f.connect()
            // Formatting and writing the message happen in one call; the capacity is not checked
            // here, so the report gives only the message size.
            f.format(msg)
            Report(
                "✅ Formatted a blank tag and wrote a $what ($size bytes).",
                JSONObject().put("written", true).put("kind", what)
                    .put("bytes", size).put("formatted", true)
            )
        }
    }
    // This is reached only when the tag has neither NDEF tech; its raw tech list goes into the
    // JSON so the cause can be seen.
    return Report(
        "❓ That tag type can't hold links or text (not NDEF). Try an " +
            "NTAG213/215/216 sticker.",
        JSONObject().put("written", false).put("reason", "unsupported")
            .put("techs", JSONArray(tag.techList.toList()))
    )
}
