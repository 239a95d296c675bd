/*
 * Measures RMS loudness of 16-bit PCM in dBFS.
 */
package dev.a17.bridavex.link

import kotlin.math.log10
import kotlin.math.sqrt

/** Loudness of one chunk of 16‑bit little‑endian PCM, in dBFS (0 = full scale). */
fun dbfs(chunk: ByteArray): Double {
  var sum = 0.0
  val n = chunk.size / 2
  for (i in 0 until n) {
    val s = ((chunk[i * 2].toInt() and 0xFF) or (chunk[i * 2 + 1].toInt() shl 8)).toShort().toDouble()
    sum += s * s
  }
  // Silence or an empty chunk floors rms at 1, about -90.3 dBFS, never minus infinity.
  val rms = sqrt(sum / n.coerceAtLeast(1))
  return 20.0 * log10(rms.coerceAtLeast(1.0) / 32768.0)
}
