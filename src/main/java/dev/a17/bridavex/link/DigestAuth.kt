/*
 * Parses HTTP authentication challenges and builds the matching Authorization header value. pick
 * and parse turn WWW-Authenticate values into a Challenge; header then either base64-encodes
 * "user:password" for Basic or hashes HA1, HA2 and the nonce for Digest. Nothing is kept between
 * calls, so the caller supplies and advances nc and cnonce.
 */
package dev.a17.bridavex.link

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

/**
 * Minimal HTTP auth: Basic, and Digest with MD5 and qop=auth.
 * Pure functions, no Android dependencies.
 */
object DigestAuth {
    data class Challenge(
        val scheme: String,      // "basic" | "digest"
        val realm: String,
        val nonce: String,
        val qop: String?,
        val opaque: String?,
        val algorithm: String?,
    )

    /**
     * Unparseable or unknown schemes are dropped; a digest challenge wins even if a basic one
     * comes first, otherwise the first parsed one, and null when none parse.
     */
    fun pick(values: List<String>): Challenge? {
        val cs = values.mapNotNull { parse(it) }
        return cs.firstOrNull { it.scheme == "digest" } ?: cs.firstOrNull()
    }

    fun parse(header: String): Challenge? {
        val h = header.trim()
        // The scheme is the text before the first space, so a bare "Basic" with no parameters
        // still parses, with empty realm and nonce.
        val scheme = h.substringBefore(' ').lowercase()
        if (scheme != "digest" && scheme != "basic") return null
        val params = HashMap<String, String>()
        val rest = h.substringAfter(' ', "")
        // A value is either quoted (group 2, no escaped quotes) or a bare token ending at a comma
        // or whitespace (group 3); realm="a b", qop=auth gives realm "a b" and qop "auth".
        val re = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""")
        for (m in re.findAll(rest)) {
            val k = m.groupValues[1].lowercase()
            val v = m.groupValues[2].ifEmpty { m.groupValues[3] }
            // A repeated key keeps its last value.
            params[k] = v
        }
        return Challenge(scheme, params["realm"] ?: "", params["nonce"] ?: "",
            params["qop"], params["opaque"], params["algorithm"])
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Builds the `Authorization` header value for `method uri`. */
    fun header(c: Challenge, user: String, password: String, method: String, uri: String,
               nc: Int = 1, cnonce: String = "0a4f113b"): String {
        if (c.scheme == "basic")
            return "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        val ha1 = md5("$user:${c.realm}:$password")
        val ha2 = md5("$method:$uri")
        // From a list such as "auth-int, auth" this yields "auth"; if "auth" is absent it is null
        // and the response omits nc and cnonce.
        val useQop = c.qop?.split(',')?.map { it.trim() }?.let { it.firstOrNull { q -> q == "auth" } }
        // nc is eight lowercase hex digits: 1 gives 00000001 and 26 gives 0000001a.
        val ncs = "%08x".format(nc)
        val resp = if (useQop != null)
            md5("$ha1:${c.nonce}:$ncs:$cnonce:auth:$ha2")
        else
            md5("$ha1:${c.nonce}:$ha2")
        val sb = StringBuilder(
            """Digest username="$user", realm="${c.realm}", nonce="${c.nonce}", uri="$uri", response="$resp"""")
        // The algorithm is echoed unquoted, exactly as the challenge gave it.
        if (c.algorithm != null) sb.append(", algorithm=${c.algorithm}")
        if (useQop != null) sb.append(""", qop=auth, nc=$ncs, cnonce="$cnonce"""")
        if (c.opaque != null) sb.append(""", opaque="${c.opaque}"""")
        return sb.toString()
    }
}
