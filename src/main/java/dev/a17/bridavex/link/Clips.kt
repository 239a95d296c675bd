/*
 * Stores audio clips and camera photos as files in a clips folder under app storage, each named by
 * a random 32-character hex id. save and saveJpeg write a file, then prune the folder to the
 * newest KEEP files by modification time, counting WAV and JPEG files together. file turns an id
 * back into a path only after a strict hex check. wav builds the same 44-byte header in memory,
 * and photo feeds a camera snapshot into saveJpeg.
 */
package dev.a17.bridavex.link

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom

// Cada clip se guarda como WAV en `files/clips/<id>.wav` (id aleatorio, opaco).
// `id` siempre atraviesa `Regex("^[0-9a-f]{32}$")` antes de tocar el FS. Se conservan
// los [KEEP] archivos más recientes del directorio.
object Clips {

    private const val KEEP = 50

    fun dir(ctx: Context): File = File(ctx.filesDir, "clips").apply { mkdirs() }

    /** Guarda [pcm] (PCM 16-bit mono 16 kHz) como WAV y devuelve su id. Rota a los [KEEP]. */
    fun save(ctx: Context, pcm: ByteArray): String {
        // Sixteen random bytes, each formatted as two lowercase hex digits, give exactly 32
        // characters, which is the only form file accepts.
        val id = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val f = File(dir(ctx), "$id.wav")
        RandomAccessFile(f, "rw").use { f2 ->
            f2.write("RIFF".toByteArray()); f2.write(le32(36 + pcm.size)); f2.write("WAVEfmt ".toByteArray())
            f2.write(le32(16)); f2.write(le16(1)); f2.write(le16(1)); f2.write(le32(16000))
            // Byte rate 32000 is 16000 samples times 2 bytes; block align 2 is one 16-bit mono
            // sample.
            f2.write(le32(32000)); f2.write(le16(2)); f2.write(le16(16)); f2.write("data".toByteArray())
            f2.write(le32(pcm.size)); f2.write(pcm)
        }
        // Files are sorted newest first, the first KEEP are skipped, and the rest are deleted. If
        // listFiles returns null, nothing is deleted.
        dir(ctx).listFiles()?.sortedByDescending { it.lastModified() }?.drop(KEEP)?.forEach { it.delete() }
        return id
    }

    private fun le32(n: Int) = byteArrayOf(
        (n and 255).toByte(), ((n shr 8) and 255).toByte(),
        ((n shr 16) and 255).toByte(), ((n shr 24) and 255).toByte())

    private fun le16(n: Int) = byteArrayOf((n and 255).toByte(), ((n shr 8) and 255).toByte())

    /** Empaqueta PCM 16-bit mono 16 kHz como WAV en memoria. */
    fun wav(pcm: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        o.write("RIFF".toByteArray()); o.write(le32(36 + pcm.size)); o.write("WAVEfmt ".toByteArray())
        o.write(le32(16)); o.write(le16(1)); o.write(le16(1)); o.write(le32(16000))
        o.write(le32(32000)); o.write(le16(2)); o.write(le16(16)); o.write("data".toByteArray())
        o.write(le32(pcm.size)); o.write(pcm)
        return o.toByteArray()
    }

    /** Ruta del clip por id, o null si el id no cuadra o no existe. `id` es token opaco. */
    fun file(ctx: Context, id: String, ext: String = "wav"): File? {
        // The anchored pattern allows no slash or dot, so the id cannot name a path outside the
        // clips folder.
        val clean = id.takeIf { Regex("^[0-9a-f]{32}$").matches(it) } ?: return null
        return File(dir(ctx), "$clean.$ext").takeIf { it.exists() }
    }

    // Guarda un JPEG en `files/clips/<id>.jpg` y devuelve su id.
    // Mismo directorio, misma rotación de KEEP que los clips WAV.
    fun saveJpeg(ctx: Context, jpeg: ByteArray): String {
        val id = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        File(dir(ctx), "$id.jpg").writeBytes(jpeg)
        dir(ctx).listFiles()?.sortedByDescending { it.lastModified() }?.drop(KEEP)?.forEach { it.delete() }
        return id
    }

    /** Toma una foto con la cámara y la guarda; devuelve su id, o null si la cámara no está
     *  lista, falta permiso, no hay imagen o la captura falla. */
    fun photo(ctx: Context): String? {
        if (!LinkState.camReady || !EyesHub.permitted(ctx)) return null
        // Any exception from the snapshot or the write becomes null.
        return runCatching {
            EyesHub.snapshot(ctx, false)?.let { saveJpeg(ctx, it) }
        }.getOrNull()
    }
}
