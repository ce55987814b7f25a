/*
 * Resolves a grid span by index: looks up the item and passes it, with the span scope, to the
 * per-item span function.
 */
package com.altarix.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class VodGridItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(
        scope,
        items[index],
    )
}
