/*
 * Parses an RTSP response head into a status and headers with lowercased names, with helpers for
 * the Session header.
 */
package dev.a17.bridavex.link

/** RTSP response: status line, headers (lowercased names), optional body. */
class RtspReply(val status: Int, val headers: Map<String, String>, val body: String) {
  /**
   * For a Session value of abc;timeout=60, session gives abc and timeoutSec gives 60; without
   * timeout=, timeoutSec is null.
   */
  val session: String? get() = headers["session"]?.substringBefore(';')?.trim()
  val timeoutSec: Int? get() = headers["session"]?.substringAfter("timeout=", "")?.toIntOrNull()
  companion object {
    fun parse(head: String, body: String = ""): RtspReply {
      val lines = head.split("\r\n").filter { it.isNotEmpty() }
      // The status is the second word of the first line, as in RTSP/1.0 200 OK; anything that
      // won't parse gives 0.
      val status = lines.firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: 0
      // When a header name repeats, the last value wins.
      val headers = lines.drop(1).filter { ':' in it }.associate {
        it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim()
      }
      return RtspReply(status, headers, body)
    }
  }
}
