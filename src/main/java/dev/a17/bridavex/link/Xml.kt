/*
 * Namespace-blind DOM helpers for SOAP replies: elements are matched by local name, whatever
 * prefix or namespace the device used. root parses text into its document element (null when it
 * is not XML); first and all search descendants in document order, children only direct ones;
 * text is an element's trimmed text; escape makes a value safe inside an element.
 */
package dev.a17.bridavex.link

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

object Xml {
    /** The document element of [xml], or null when it doesn't parse. */
    fun root(xml: String): Element? = runCatching {
        val f = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
        }
        f.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }
            .parse(InputSource(StringReader(xml))).documentElement
    }.getOrNull()

    private fun local(n: Node): String = n.localName ?: n.nodeName.substringAfter(':')

    /** Every descendant element of [node] named [local], in document order. */
    fun all(node: Node, local: String): List<Element> {
        val out = ArrayList<Element>()
        fun walk(n: Node) {
            var c = n.firstChild
            while (c != null) {
                if (c is Element) {
                    if (local(c) == local) out.add(c)
                    walk(c)
                }
                c = c.nextSibling
            }
        }
        walk(node)
        return out
    }

    /** The first descendant element of [node] named [local]. */
    fun first(node: Node, local: String): Element? = all(node, local).firstOrNull()

    /** The direct child elements of [node] named [local]. */
    fun children(node: Node, local: String): List<Element> {
        val out = ArrayList<Element>()
        var c = node.firstChild
        while (c != null) {
            if (c is Element && local(c) == local) out.add(c)
            c = c.nextSibling
        }
        return out
    }

    /** The trimmed text of the first descendant named [local]; null when absent or empty. */
    fun text(node: Node, local: String): String? =
        first(node, local)?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    /** [s] with the five XML special characters escaped. */
    fun escape(s: String): String = buildString(s.length) {
        for (ch in s) when (ch) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> append(ch)
        }
    }
}
