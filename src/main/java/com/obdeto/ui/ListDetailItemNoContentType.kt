/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.obdeto.ui

internal object ListDetailItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
