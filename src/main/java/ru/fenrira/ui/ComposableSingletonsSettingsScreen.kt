/*
 * Holds composable lambdas that each render one fixed text label with Material3 Text. The
 * RowScope-receiver values fit RowScope content slots such as a Button's content, while speechText
 * and readingSettingsText take no receiver and fit plain composable slots. As object vals, each
 * lambda is built once and that instance is shared by every caller.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsScreen {
    /**
     * Same label as readingDoneButton, but a separate value; editing one text leaves the other
     * unchanged.
     */
    internal val audioDoneButton: @Composable RowScope.() -> Unit = {
        Text(text = "Готово")
    }

    internal val speechText: @Composable () -> Unit = {
        Text(text = "Озвучивание")
    }

    internal val audioSharedSettingsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуть общие настройки этой книге")
    }

    internal val resetSpeedPitchButton: @Composable RowScope.() -> Unit = {
        Text(text = "Сбросить скорость и тон")
    }

    internal val listenSampleButton: @Composable RowScope.() -> Unit = {
        Text(text = "Прослушать пример")
    }

    internal val previousSentenceButton: @Composable RowScope.() -> Unit = {
        Text(text = "Предыдущее предложение")
    }

    internal val nextSentenceButton: @Composable RowScope.() -> Unit = {
        Text(text = "Следующее предложение")
    }

    internal val stopButton: @Composable RowScope.() -> Unit = {
        Text(text = "Остановить")
    }

    internal val readingDoneButton: @Composable RowScope.() -> Unit = {
        Text(text = "Готово")
    }

    internal val readingSettingsText: @Composable () -> Unit = {
        Text(text = "Настройки чтения")
    }

    /**
     * Same text as audioSharedSettingsButton but held separately, so changing one label leaves the
     * other unchanged.
     */
    internal val readingSharedSettingsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Вернуть общие настройки этой книге")
    }

    /**
     * The label is the Unicode minus sign, not a hyphen, so comparing it to "-" will not match.
     */
    internal val decreaseButton: @Composable RowScope.() -> Unit = {
        Text(text = "−")
    }

    internal val increaseButton: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }
}
