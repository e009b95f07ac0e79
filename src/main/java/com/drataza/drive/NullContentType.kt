/*
 * Content-type function that returns null for every item it is given.
 */
package com.drataza.drive

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
