/*
 * Uses each kind as its own key, so standard Grouping calls like eachCount give a count per kind.
 */
package dev.a17.bridavex.link

/** Groups device kinds by themselves. */
class DeviceKindsGrouping(private val source: Sequence<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
