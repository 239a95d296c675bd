/*
 * Builds ONVIF SOAP 1.2 request strings and reads values out of device replies. A caller picks a
 * body from the fixed strings or builder functions and passes it to envelope. envelope adds an
 * optional WS-Security UsernameToken plus any extra header, such as the output of addressing.
 * Reply parsers start from Xml.root and return null, an empty list or default fields when the
 * elements they expect are absent. time converts a GetSystemDateAndTime reply into epoch
 * milliseconds, the same unit envelope takes as nowMs.
 */
package dev.a17.bridavex.link

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.w3c.dom.Element

// ONVIF SOAP request builders and response parsers. UsernameToken PasswordDigest:
// Base64(SHA-1(nonce ++ created ++ password)).
object Onvif {

    /**
     * Default namespace of the Security header element.
     */
    private const val WSSE =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
    /**
     * Namespace declared on the Created element inside the UsernameToken.
     */
    private const val WSU =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
    const val DEVICE = "http://www.onvif.org/ver10/device/wsdl"
    const val MEDIA = "http://www.onvif.org/ver10/media/wsdl"
    const val EVENTS = "http://www.onvif.org/ver10/events/wsdl"
    /**
     * Declared locally on each element that addressing emits.
     */
    private const val ADDR = "http://www.w3.org/2005/08/addressing"

    // Fixed request bodies without parameters.
    val getSystemDateAndTime: String = "<GetSystemDateAndTime xmlns=\"$DEVICE\"/>"
    val getDeviceInformation: String = "<GetDeviceInformation xmlns=\"$DEVICE\"/>"
    /**
     * Category All asks for every capability group, and capabilities then reads only Media and
     * Events from the reply.
     */
    val getCapabilities: String =
        "<GetCapabilities xmlns=\"$DEVICE\"><Category>All</Category></GetCapabilities>"
    val getProfiles: String = "<GetProfiles xmlns=\"$MEDIA\"/>"

    /**
     * The format has second precision with a literal Z, and the zone is set to UTC explicitly so
     * the output never depends on the default zone; 0 ms gives "1970-01-01T00:00:00Z". A new
     * formatter is built on each call, so no SimpleDateFormat instance is shared.
     */
    fun created(ms: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(ms))
    }

    /**
     * The hash input is the raw nonce bytes, then the UTF-8 bytes of created, then the password,
     * in that order. SHA-1 yields 20 bytes, which Base64 turns into 28 characters.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun digest(nonce: ByteArray, created: String, password: String): String {
        val sha = MessageDigest.getInstance("SHA-1")
        val material = nonce + created.toByteArray(Charsets.UTF_8) + password.toByteArray(Charsets.UTF_8)
        return Base64.getEncoder().encodeToString(sha.digest(material))
    }

    /**
     * body and extraHeader are inserted as given without escaping, so they must already be
     * well-formed XML. Only the user name is escaped here.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun envelope(
        body: String,
        user: String?,
        password: String?,
        nowMs: Long,
        nonce: ByteArray,
        extraHeader: String = "",
    ): String {
        // No Security header is added for a null or empty user. A null password is hashed as an
        // empty string.
        val token = if (user.isNullOrEmpty()) "" else {
            // Computed once and used both in the digest and in the Created element, so the two
            // always carry the same second.
            val created = created(nowMs)
            "<Security s:mustUnderstand=\"1\" xmlns=\"$WSSE\">" +
                "<UsernameToken>" +
                "<Username>${Xml.escape(user)}</Username>" +
                "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/" +
                "oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" +
                digest(nonce, created, password ?: "") + "</Password>" +
                "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/" +
                "oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" +
                Base64.getEncoder().encodeToString(nonce) + "</Nonce>" +
                "<Created xmlns=\"$WSU\">$created</Created>" +
                "</UsernameToken></Security>"
        }
        // The token comes before extraHeader inside the single Header element.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">" +
            "<s:Header>$token$extraHeader</s:Header><s:Body>$body</s:Body></s:Envelope>"
    }

    /**
     * Only the target address is escaped, and the action is inserted as given. Each element
     * declares its own prefix binding, so the result can be passed as extraHeader.
     */
    fun addressing(action: String, to: String): String =
        "<a:Action xmlns:a=\"$ADDR\">$action</a:Action>" +
            "<a:To xmlns:a=\"$ADDR\">${Xml.escape(to)}</a:To>"

    // Asks for an RTSP URI over RTP-Unicast for the given profile.
    fun getStreamUri(profile: String): String =
        "<GetStreamUri xmlns=\"$MEDIA\"><StreamSetup>" +
            "<Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>" +
            "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport>" +
            "</StreamSetup><ProfileToken>${Xml.escape(profile)}</ProfileToken></GetStreamUri>"

    /**
     * The profile token is escaped the same way as in getStreamUri.
     */
    fun getSnapshotUri(profile: String): String =
        "<GetSnapshotUri xmlns=\"$MEDIA\">" +
            "<ProfileToken>${Xml.escape(profile)}</ProfileToken></GetSnapshotUri>"

    // WS-Addressing actions for pull-point subscription requests.
    const val PULL_ACTION =
        "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest"
    const val RENEW_ACTION =
        "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest"
    const val UNSUBSCRIBE_ACTION =
        "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest"

    /**
     * Request body for the SubscriptionManager UnsubscribeRequest action.
     */
    val unsubscribe: String = "<Unsubscribe xmlns=\"http://docs.oasis-open.org/wsn/b-2\"/>"

    /**
     * seconds becomes an xs:duration, so 60 gives "PT60S".
     */
    fun createPullPoint(seconds: Int): String =
        "<CreatePullPointSubscription xmlns=\"$EVENTS\">" +
            "<InitialTerminationTime>PT${seconds}S</InitialTerminationTime>" +
            "</CreatePullPointSubscription>"

    /**
     * Timeout uses the same PT..S duration form, and MessageLimit caps the number of messages in
     * one reply.
     */
    fun pullMessages(seconds: Int, limit: Int): String =
        "<PullMessages xmlns=\"$EVENTS\">" +
            "<Timeout>PT${seconds}S</Timeout><MessageLimit>$limit</MessageLimit></PullMessages>"

    /**
     * Requests a relative termination time in the same PT..S form as createPullPoint.
     */
    fun renew(seconds: Int): String =
        "<Renew xmlns=\"http://docs.oasis-open.org/wsn/b-2\">" +
            "<TerminationTime>PT${seconds}S</TerminationTime></Renew>"

    // "fault" when it is a SOAP fault without text — must not read as success.
    fun fault(xml: String): String? {
        // A null result means the text could not be parsed or contained no Fault, not that the
        // call failed.
        val doc = Xml.root(xml) ?: return null
        val fault = Xml.first(doc, "Fault") ?: return null
        // Tries SOAP 1.2 Reason Text, then the Code Value, then SOAP 1.1 faultstring.
        return Xml.text(fault, "Text") ?: Xml.text(fault, "Value")
            ?: Xml.text(fault, "faultstring") ?: "fault"
    }

    // True when a SOAP fault's text matches one of the usual authentication-failure phrases.
    fun unauthorized(xml: String): Boolean {
        val doc = Xml.root(xml) ?: return false
        val fault = Xml.first(doc, "Fault") ?: return false
        // textContent joins every descendant's text, including subcodes, so a code such as
        // "ter:NotAuthorized" lowercases to a string containing "notauthorized". Lowercasing makes
        // every phrase check case-insensitive.
        val text = fault.textContent.lowercase()
        return "notauthorized" in text || "not authorized" in text ||
            "authority" in text || "failedauthentication" in text ||
            "sender not auth" in text
    }

    // Reads UTCDateTime from a GetSystemDateAndTime reply; year, month and day are
    // required, hour, minute and second default to 0.
    fun time(xml: String): Long? {
        val doc = Xml.root(xml) ?: return null
        val u = Xml.first(doc, "UTCDateTime") ?: return null
        val d = Xml.first(u, "Date") ?: return null
        val t = Xml.first(u, "Time") ?: return null
        // clear() drops the current time, including milliseconds, that getInstance filled in, so
        // the result lands on a whole second. Each return null inside apply returns from time
        // itself.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(
                num(d, "Year") ?: return null,
                (num(d, "Month") ?: return null) - 1,
                num(d, "Day") ?: return null,
                num(t, "Hour") ?: 0,
                num(t, "Minute") ?: 0,
                num(t, "Second") ?: 0,
            )
        }
        return cal.timeInMillis
    }

    /**
     * Text that is not a whole number gives null, the same as a missing element.
     */
    private fun num(e: Element, name: String): Int? = Xml.text(e, name)?.toIntOrNull()

    data class Info(val manufacturer: String, val model: String, val serial: String, val firmware: String)

    /**
     * Only a missing response element makes the result null; a missing field becomes "".
     */
    fun info(xml: String): Info? {
        val doc = Xml.root(xml) ?: return null
        val r = Xml.first(doc, "GetDeviceInformationResponse") ?: return null
        return Info(
            manufacturer = Xml.text(r, "Manufacturer") ?: "",
            model = Xml.text(r, "Model") ?: "",
            serial = Xml.text(r, "SerialNumber") ?: "",
            firmware = Xml.text(r, "FirmwareVersion") ?: "",
        )
    }

    data class Services(val media: String?, val events: String?)

    // Media and Events XAddrs; an address counts only if it starts with "http".
    fun capabilities(xml: String): Services? {
        val doc = Xml.root(xml) ?: return null
        val caps = Xml.first(doc, "Capabilities") ?: return null
        /**
         * Takes the first Media or Events child and its first XAddr and trims it. An empty
         * address, or any that does not begin with "http", becomes null, while "https" addresses
         * pass.
         */
        fun addr(name: String): String? =
            Xml.children(caps, name).firstOrNull()
                ?.let { Xml.children(it, "XAddr").firstOrNull() }
                ?.textContent?.trim()?.takeIf { it.startsWith("http") }
        return Services(addr("Media"), addr("Events"))
    }

    data class Profile(val token: String, val name: String, val source: String, val encoding: String, val width: Int, val height: Int)

    fun profiles(xml: String): List<Profile> {
        val doc = Xml.root(xml) ?: return emptyList()
        /**
         * DOM getAttribute returns "" for an absent attribute, so profiles without a token are
         * dropped.
         */
        return Xml.all(doc, "Profiles").mapNotNull { p ->
            val token = p.getAttribute("token")
            if (token.isEmpty()) return@mapNotNull null
            val vc = Xml.first(p, "VideoSourceConfiguration")
            val source = vc?.let { Xml.text(it, "SourceToken") } ?: ""
            val vec = Xml.first(p, "VideoEncoderConfiguration")
            val res = vec?.let { Xml.first(it, "Resolution") }
            Profile(
                token,
                Xml.children(p, "Name").firstOrNull()?.textContent?.trim() ?: token,
                source,
                vec?.let { Xml.text(it, "Encoding") }?.uppercase() ?: "",
                res?.let { Xml.text(it, "Width") }?.toIntOrNull() ?: 0,
                res?.let { Xml.text(it, "Height") }?.toIntOrNull() ?: 0,
            )
        }.filterNot { it.encoding == "JPEG" } // JPEG profiles are left out
    }

    /**
     * Works for both GetStreamUri and GetSnapshotUri replies, since both carry Uri inside
     * MediaUri.
     */
    fun uri(xml: String): String? {
        val doc = Xml.root(xml) ?: return null
        val media = Xml.first(doc, "MediaUri")
        return if (media != null) Xml.text(media, "Uri") else null
    }

    fun pullPoint(xml: String): String? {
        val doc = Xml.root(xml) ?: return null
        // Address is the endpoint of the new subscription.
        val ref = Xml.first(doc, "SubscriptionReference") ?: return null
        return Xml.text(ref, "Address")
    }

    // One event per NotificationMessage, with the SimpleItem pairs under Source and Data.
    // `changed` is false when the last Message's PropertyOperation is "Initialized".
    data class Event(val topic: String, val changed: Boolean, val source: Map<String, String>, val data: Map<String, String>) {
        // An alarm-like topic and at least one data value that is "true" or "1".
        val isTrigger: Boolean
            get() {
                // Matching is by substring, so "tns1:RuleEngine/CellMotionDetector/Motion"
                // contains "motion". With data {"IsMotion":"true"} the event is a trigger. Any
                // data value counts, whatever its name.
                val t = topic.lowercase()
                val looksLikeAnAlarm = listOf(
                    "motion", "people", "person", "human",
                    "vehicle", "intrusion", "field", "linedetector",
                    "linecross", "objectsinside",
                ).any { it in t }
                return looksLikeAnAlarm && data.values.any {
                    it.equals("true", true) || it == "1"
                }
            }
    }

    fun events(xml: String): List<Event> {
        val doc = Xml.root(xml) ?: return emptyList()
        return Xml.all(doc, "NotificationMessage").map { n ->
            val msg = Xml.all(n, "Message").lastOrNull()
            fun items(section: String): Map<String, String> {
                val s = msg?.let { Xml.first(it, section) } ?: return emptyMap()
                // When two items share a Name, the later one wins. A missing Name or Value
                // attribute gives "".
                return Xml.all(s, "SimpleItem").associate {
                    it.getAttribute("Name") to it.getAttribute("Value")
                }
            }
            Event(
                topic = Xml.text(n, "Topic") ?: "",
                changed = msg?.getAttribute("PropertyOperation") != "Initialized",
                source = items("Source"),
                data = items("Data"),
            )
        }
    }
}
