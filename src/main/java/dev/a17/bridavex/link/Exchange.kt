/*
 * Stateless helpers for request handling and received data: requestBody chooses how to bound a
 * request body from its headers, sniff and looksLikeText classify bytes, randomId, stamp and human
 * format IDs, times and sizes, and notify posts an alert that can open an Intent when tapped.
 */
package dev.a17.bridavex.link

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * El cuerpo de una petición: por trozos si Transfer-Encoding dice
 * chunked; si no, hasta Content-Length (0 si falta o no es número).
 */
fun requestBody(input: InputStream, headers: Map<String, String>): InputStream =
    when {
        // Header keys are read in lowercase; chunked wins over Content-Length, and a missing or
        // non-numeric length means a 0-byte body.
        headers["transfer-encoding"]?.contains("chunked", true) == true -> ChunkedBody(input)
        else -> LimitedBody(input, headers["content-length"]?.toLongOrNull() ?: 0)
    }

/**
 * Each of the 16 random bytes becomes two lowercase hex digits, giving a 32-character ID.
 */
fun randomId(): String =
    ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

/**
 * Local time in an order that makes the text sort chronologically; two calls within the same
 * second return the same text.
 */
internal fun stamp(): String =
    SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

/**
 * Uses decimal units: 2_500_000 gives "2.5 MB", 1_000_000 gives "1000 KB", and 0 to 1_999 give "1
 * KB" through coerceAtLeast.
 */
internal fun human(bytes: Long): String =
    if (bytes > 1_000_000) String.format("%.1f MB", bytes / 1_000_000.0)
    else "${(bytes / 1_000).coerceAtLeast(1)} KB"

// Reconoce el tipo de archivo por sus primeros bytes; el Content-Type
// solo se usa como último recurso para imágenes.
private fun sniffAt(b: ByteArray, i: Int, s: String): Boolean =
    b.size >= i + s.length && b.copyOfRange(i, i + s.length).toString(Charsets.ISO_8859_1) == s

internal fun sniff(h: ByteArray, contentType: String?): Pair<String, String> = when {
    // Order matters: the specific ftyp brands come before the bare "ftyp" check, which would
    // otherwise label HEIC and QuickTime files as mp4.
    h.size > 3 && h[0] == 0xFF.toByte() && h[1] == 0xD8.toByte() -> "jpg" to "image/jpeg"
    sniffAt(h, 1, "PNG") -> "png" to "image/png"
    // ISO-BMFF: la marca tras "ftyp" en el byte 4 dice qué contenedor es.
    sniffAt(h, 4, "ftypheic") || sniffAt(h, 4, "ftypheix")
        || sniffAt(h, 4, "ftypmif1") || sniffAt(h, 4, "ftyphevc") ->
        "heic" to "image/heic"
    sniffAt(h, 4, "ftypqt") -> "mov" to "video/quicktime"
    sniffAt(h, 4, "ftyp") -> "mp4" to "video/mp4"
    sniffAt(h, 0, "GIF8") -> "gif" to "image/gif"
    sniffAt(h, 0, "%PDF") -> "pdf" to "application/pdf"
    sniffAt(h, 0, "PK") -> "zip" to "application/zip" // docx/xlsx/epub también empiezan así
    // The subtype without parameters becomes the extension, so "image/webp; q=1" gives "webp".
    contentType != null && contentType.startsWith("image/") ->
        contentType.substringAfter('/').substringBefore(';') to contentType
    else -> "bin" to "application/octet-stream"
}

/** Texto si no hay bytes nulos y los datos son UTF-8 válido. */
internal fun looksLikeText(b: ByteArray): Boolean {
    if (b.any { it == 0.toByte() }) return false
    // The default decoder throws on malformed input, so any invalid sequence gives false; an empty
    // array counts as text.
    return try { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)); true } catch (_: Throwable) { false }
}

internal fun notify(ctx: Context, id: Int, title: String, text: String, open: Intent? = null) {
    val n = NotificationCompat.Builder(ctx, "link-alert")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
    if (open != null) {
        // The id doubles as the request code, so each notification id keeps its own PendingIntent,
        // which is updated in place when the notification is posted again.
        n.setContentIntent(
            PendingIntent.getActivity(
                ctx, id, open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
    }
    ctx.getSystemService(NotificationManager::class.java).notify(id, n.build())
}
