/*
 * Gives every glossary row content type null after checking the index against items.
 */
package dev.a17.bridavex

class GlossaryScreenContentTypeLambda(
    private val items: List<Term>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
