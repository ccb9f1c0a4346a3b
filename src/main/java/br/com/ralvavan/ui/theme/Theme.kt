/*
 * Wraps content in MaterialTheme with its default colours, typography and shapes.
 */
package br.com.ralvavan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RalvaVanTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
