package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture nothing, so each is built once and reused; handing Compose the same
 * instance lets it skip the slot on recomposition.
 */
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Same label as lambda$_1956056688, but a separate value; editing one text leaves the other
     * unchanged.
     */
    internal val `lambda$2075538202`: @Composable RowScope.() -> Unit = {
        Text(text = "Готово")
    }

    /**
     * No RowScope receiver: it fills a plain composable slot, not row content.
     */
    internal val `lambda$349287091`: @Composable () -> Unit = {
        Text(text = "Озвучивание")
    }

    internal val `lambda$1050148233`: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуть общие настройки этой книге")
    }

    internal val `lambda$834444607`: @Composable RowScope.() -> Unit = {
        Text(text = "Сбросить скорость и тон")
    }

    internal val `lambda$1793472170`: @Composable RowScope.() -> Unit = {
        Text(text = "Прослушать пример")
    }

    internal val `lambda$805474190`: @Composable RowScope.() -> Unit = {
        Text(text = "Предыдущее предложение")
    }

    internal val `lambda$772570103`: @Composable RowScope.() -> Unit = {
        Text(text = "Следующее предложение")
    }

    internal val `lambda$_830888779`: @Composable RowScope.() -> Unit = {
        Text(text = "Остановить")
    }

    internal val `lambda$_1956056688`: @Composable RowScope.() -> Unit = {
        Text(text = "Готово")
    }

    internal val `lambda$1268969193`: @Composable () -> Unit = {
        Text(text = "Настройки чтения")
    }

    internal val `lambda$486661183`: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуть общие настройки этой книге")
    }

    internal val `lambda$1753870624`: @Composable RowScope.() -> Unit = {
        Text(text = "−")
    }

    internal val `lambda$2013883337`: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }
}
