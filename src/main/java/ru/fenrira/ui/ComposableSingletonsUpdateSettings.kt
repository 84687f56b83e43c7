package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$UpdateSettingsKt` {
    /**
     * Captures nothing, so one shared instance serves every recomposition unchanged.
     */
    internal val `lambda$2041994392`: @Composable RowScope.() -> Unit = {
        Text(text = "Отменить загрузку")
    }
}
