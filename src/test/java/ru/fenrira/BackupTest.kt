package ru.fenrira

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen: without an account the library's books come below the sign-in form. */
@Config(qualifiers = "h1200dp")
class BackupTest : AppTest() {
    /** A document the system picker hands over: a content URI whose streams go to [file]. */
    private fun document(name: String, file: File = File(app.cacheDir, name)) = Uri.parse("content://documents/$name").also { uri ->
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
    }

    /** The picker the app opened answers with [uri]. */
    private fun pick(uri: Uri) {
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitForIdle()
    }

    private fun entries(name: String) = ZipFile(File(app.cacheDir, name)).use { zip -> zip.entries().toList().map { it.name } }

    @Test fun exportWithAndWithoutBooksThenRestore() {
        addLocalBook("Маяк")
        waitFor { shown("Своя книга") }

        tap("Настройки"); tap("Сохранить резервную копию"); pick(document("plain.zip"))
        waitFor { shown("Файлы книг не включены") }
        tap("Сохранить копию с файлами книг"); val full = document("full.zip"); pick(full)
        waitFor { shown("вместе с локальными книгами") }
        assertEquals(listOf("manifest.json"), entries("plain.zip"))
        assertTrue(entries("full.zip").any { it.startsWith("books/") && it.endsWith("book.json") })

        // The book is deleted from the app, then comes back from the copy with its files.
        back()
        tap("Маяк"); tap("Удалить из приложения"); exact("Удалить")
        waitFor { !shown("Своя книга") }
        tap("Настройки"); tap("Восстановить из копии"); pick(full); exact("Восстановить")
        waitFor { shown("Восстановлено книг: 1") }
        back()
        waitFor { shown("Своя книга") }
    }
}
