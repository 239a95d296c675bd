/*
 * Turns a key lambda into an index-only lookup, passing each row's entry along.
 */
package dev.a17.bridavex

import dev.a17.bridavex.link.LinkState

internal class LinkItemKey(
    private val key: (Int, LinkState.Entry) -> Any,
    private val items: List<LinkState.Entry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
