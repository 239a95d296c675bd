/*
 * The two halves of a WS-Discovery exchange that IpCams.discover sends and reads: probe writes
 * the SOAP Probe for one device type, and parse reads the ProbeMatches a device answers with. A
 * match is keyed by its endpoint address; its service address is the first http XAddr, preferring
 * an IPv4 host, and its name and hardware come from the onvif:// scopes, URL-decoded. Anything
 * that isn't XML, or a match without an endpoint or an http address, is skipped.
 */
package dev.a17.bridavex.link

import java.net.URLDecoder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader

/** WS-Discovery (2005/04, as ONVIF devices speak it): the probe and its answers. */
object WsDiscovery {

    /** One device that answered: [endpoint] its stable address, [xaddr] its ONVIF device service. */
    data class Match(val endpoint: String, val xaddr: String, val host: String?, val name: String?, val hardware: String?)

    /** The Probe envelope asking for devices of [type] ("dn:NetworkVideoTransmitter", "tds:Device"). */
    fun probe(messageId: String, type: String): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"" +
            " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"" +
            " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"" +
            " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"" +
            " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">" +
            "<s:Header><a:MessageID>uuid:$messageId</a:MessageID>" +
            "<a:To s:mustUnderstand=\"1\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>" +
            "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>" +
            "</s:Header><s:Body><d:Probe><d:Types>$type</d:Types></d:Probe></s:Body></s:Envelope>"

    /** The matches in one ProbeMatches reply; empty when it isn't one. */
    fun parse(xml: String): List<Match> {
        val doc = runCatching {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().apply { setErrorHandler(null) }.parse(InputSource(StringReader(xml)))
        }.getOrNull() ?: return emptyList()
        val matches = doc.getElementsByTagNameNS("*", "ProbeMatch")
        return (0 until matches.length).mapNotNull { i ->
            val m = matches.item(i) as Element
            fun text(local: String) = m.getElementsByTagNameNS("*", local).item(0)?.textContent?.trim()
            val endpoint = text("Address")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val xaddrs = text("XAddrs").orEmpty().split(Regex("\\s+")).filter { it.startsWith("http") }
            // A device on several networks lists one address per network; an IPv4 one is usable here.
            val xaddr = xaddrs.firstOrNull { IpUrl.host(it)?.let(IpUrl::isIpv4) == true }
                ?: xaddrs.firstOrNull() ?: return@mapNotNull null
            val scopes = text("Scopes").orEmpty().split(Regex("\\s+"))
            fun scope(kind: String) = scopes.firstOrNull { it.startsWith("onvif://www.onvif.org/$kind/") }
                ?.substringAfter("/$kind/")
                ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
                ?.takeIf { it.isNotBlank() }
            Match(endpoint, xaddr, IpUrl.host(xaddr), scope("name"), scope("hardware"))
        }
    }
}
