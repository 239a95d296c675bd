/*
 * Maps a list index to the key of the item at that index.
 */
package dev.a17.bridavex

class ReadyScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
