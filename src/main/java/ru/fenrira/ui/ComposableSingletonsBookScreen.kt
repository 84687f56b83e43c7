/*
 * Defines one composable lambda per fixed label, each kept in an object property so callers reuse
 * the same instance. The button labels take a RowScope receiver, so they fit row-content slots
 * such as Material3 button bodies. The last two lambdas take no receiver.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared button labels and delete-dialog texts of the book screen. */
internal object ComposableSingletonsBookScreen {
  /**
   * Each label is built once and shared across recompositions.
   */
  val pauseDownloadButton: @Composable RowScope.() -> Unit = {
    Text(text = "Приостановить загрузку")
  }

  /**
   * Every label here is a hard-coded literal rather than a string resource, so changing the
   * wording means editing it in place.
   */
  val removeOfflineCopyButton: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить офлайн-копию")
  }

  val trailerButton: @Composable RowScope.() -> Unit = {
    Text(text = "Буктрейлер · Открыть видео")
  }

  val authorTodayCardButton: @Composable RowScope.() -> Unit = {
    Text(text = "Карточка на Author.Today")
  }

  val hideFromShelfButton: @Composable RowScope.() -> Unit = {
    Text(text = "Скрыть с личной полки")
  }

  val deleteButton: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  val cancelButton: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * Without a receiver, this lambda and the next one can fill any plain composable slot, not only
   * row content.
   */
  val deleteDownloadedChaptersText: @Composable () -> Unit = {
    Text(text = "Удалить скачанные главы?")
  }

  val positionKeptNoticeText: @Composable () -> Unit = {
    Text(text = "Позиция чтения сохранится. Для повторной загрузки понадобится интернет.")
  }
}
