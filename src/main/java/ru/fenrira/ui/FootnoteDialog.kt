package ru.fenrira.ui

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Показывает сноску в обычном [AlertDialog] с заголовком «Сноска».
 * После закрытия окна фокус доступности отложенно возвращается на
 * исходный элемент.
 */
internal object FootnoteDialog {

    fun show(context: Context, text: String, source: View) {
        // A null button listener just dismisses. Posting the focus request lets dismissal finish
        // first, so focus doesn't stay with the closing dialog.
        AlertDialog.Builder(context)
            .setTitle("Сноска")
            .setMessage(text)
            .setPositiveButton("Закрыть", null)
            .setOnDismissListener { source.post { source.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) } }
            .show()
    }
}
