/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package com.drataza.drive

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
