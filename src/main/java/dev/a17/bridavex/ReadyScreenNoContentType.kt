/*
 * Content-type function that returns null for every item it is given.
 */
package dev.a17.bridavex

object ReadyScreenNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
