/*
 * Holds one button-content lambda, built once as an object val, that renders a fixed text label.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsUpdateSettings {
    internal val cancelDownloadButton: @Composable RowScope.() -> Unit = {
        Text(text = "Отменить загрузку")
    }
}
