/*
 * Content-type function that ignores its item and always returns null.
 */
package com.altarix.app

object NullGridContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
