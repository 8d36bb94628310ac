/*
 * Wraps the given content in MaterialTheme using its default color scheme, typography and shapes.
 */
package com.valrivel.recipe2kitchen.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun Recipe2KitchenTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
