/*
 * Builds each lazy-list key by calling key with the index and its Term.
 */
package dev.a17.bridavex

class GlossaryScreenKeyLambda(
    private val key: (index: Int, item: Term) -> Any,
    private val items: List<Term>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(index, items[index])
}
