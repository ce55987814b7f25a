/*
 * Item content-type function that ignores its argument and always yields null.
 */
package com.altarix.app

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
