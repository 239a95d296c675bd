/*
 * Parses stream URLs with regexes. It detects private IPv4 hosts, strips credentials into separate
 * decoded fields and moves a stream to another host. host and onHost both call split first, so
 * they always see a credential-free URL.
 */
package dev.a17.bridavex.link

/** RTSP/HTTP stream-URL helpers: LAN checks and credential splitting. */
object IpUrl {

    fun isIpv4(h: String): Boolean = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(h)
    /** A private-range IPv4 host; loopback only while [fixedAddress] points the code at this machine. */
    fun isLocal(h: String): Boolean {
        if (!isIpv4(h)) return false
        val p = h.split('.').map { it.toInt() }
        if (p.any { it > 255 }) return false
        return p[0] == 10 || (p[0] == 172 && p[1] in 16..31) || (p[0] == 192 && p[1] == 168) || (p[0] == 169 && p[1] == 254) ||
            (p[0] == 127 && fixedAddress("").startsWith("127."))
    }

    /** rtsp://[user[:pass]@]host/path → (credential-free url, user?, pass?). User and password
     *  are URL-decoded; a value that fails to decode is kept as is. */
    fun split(url: String): Triple<String, String?, String?> {
        // User info may contain neither '/' nor '@', so an '@' in a password must be sent as %40.
        // Schemes match in lowercase only.
        val m = Regex("^(rtsps?|https?)://([^/@]*)@(.*)$").find(url) ?: return Triple(url, null, null)
        fun dec(s: String) = try { java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") } catch (e: Throwable) { s }
        val ui = m.groupValues[2]
        return Triple(m.groupValues[1] + "://" + m.groupValues[3],
            dec(ui.substringBefore(':')), if (ui.contains(':')) dec(ui.substringAfter(':')) else null)
    }

    /**
     * Null when URI parsing throws, or when the URI has no host.
     */
    fun host(url: String): String? = try { java.net.URI(split(url).first).host } catch (e: Throwable) { null }

    /** Same stream, without credentials, on the given host; unchanged if it already uses it
     *  or cannot be parsed. */
    fun onHost(url: String, host: String): String {
        val base = split(url).first
        val m = Regex("^(\\w+)://([^/:]+)(.*)$").find(base) ?: return base
        val cur = m.groupValues[2]
        return if (cur == host) base else "${m.groupValues[1]}://$host${m.groupValues[3]}"
    }
}
