/*
 * Gives every category row content type null; items[index] still throws on out-of-range indices.
 */
package dev.a17.bridavex

class CategoryScreenContentTypeLambda(
    private val items: List<Tool>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
