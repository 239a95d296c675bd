/*
 * Gives every list row a null content type, so all rows count as one type.
 */
package dev.a17.bridavex

import dev.a17.bridavex.link.LinkState

internal class LinkItemContentType(private val items: List<LinkState.Entry>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
