package ru.fenrira.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared button labels and delete-dialog texts of the book screen. */
internal object `ComposableSingletons$BookScreenKt` {
  /**
   * Each label is built once and shared across recompositions. tracked = false fits only because
   * no block reads state; a block that did would not be invalidated when that state changed. Every
   * key must stay distinct within this object. The row-scoped labels are plain composable lambdas:
   * a cast of a composable lambda instance to a receiver function type fails its arity check.
   */
  val `lambda$-1732178147`: @Composable RowScope.() -> Unit = {
    Text(text = "Приостановить загрузку")
  }

  val `lambda$-549945412`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить офлайн-копию")
  }

  val `lambda$-1182685039`: @Composable RowScope.() -> Unit = {
    Text(text = "Буктрейлер · Открыть видео")
  }

  val `lambda$-286382320`: @Composable RowScope.() -> Unit = {
    Text(text = "Карточка на Author.Today")
  }

  val `lambda$-277584583`: @Composable RowScope.() -> Unit = {
    Text(text = "Скрыть с личной полки")
  }

  val `lambda$-1441382378`: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  val `lambda$-1421841256`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * These two have no RowScope receiver, so they fit plain content slots, unlike the row-scoped
   * labels above.
   */
  val `lambda$1529833565`: @Composable () -> Unit = composableLambdaInstance(
      key = 1529833565, tracked = false, block = @Composable fun() {
    Text(text = "Удалить скачанные главы?")
  }) as @Composable () -> Unit

  val `lambda$1539604126`: @Composable () -> Unit = composableLambdaInstance(
      key = 1539604126, tracked = false, block = @Composable fun() {
    // This message tells the user the reading position is kept when downloaded chapters are
    // removed.
    Text(text = "Позиция чтения сохранится. Для повторной загрузки понадобится интернет.")
  }) as @Composable () -> Unit
}
