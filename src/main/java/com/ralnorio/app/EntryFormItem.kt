/*
 * Holds composable content and emits it unchanged whenever invoke is called from a lazy list item.
 */
package com.ralnorio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EntryFormItem(
    private val content: @Composable () -> Unit
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        content()
    }
}
