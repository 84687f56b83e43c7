package ru.fenrira

import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

@Config(qualifiers = "w360dp-h760dp")
class LogoutTest : AppTest() {
    @Test fun disconnectDropsTokenTextImagesAndDownloadsButKeepsLocalBooks() {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        signIn()
        addLocalBook("Тихий дом")
        tap("Северный ветер"); tap("Скачать для чтения без интернета")
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val work = WorkManager.getInstance(app)
        waitFor(60_000) { shown("На устройстве: 3 глав") }
        val images = File(app.filesDir, "images/101")
        assertTrue(images.list().orEmpty().isNotEmpty())
        rule.onNodeWithContentDescription("Назад").performClick()
        vm.download(3) // still queued or running when the account is disconnected
        tap("Отключить Author.Today"); exact("Отключить")
        waitFor { !state.signedIn && !state.busy }
        assertNull(app.vault.read())
        assertTrue(work.getWorkInfosByTag("account-101").get().all { it.state.isFinished })
        assertTrue(runBlocking { app.database.dao().matching(101, "%") }.isEmpty())
        assertFalse(images.exists())
        assertEquals(listOf("Тихий дом"), state.library.map { it.title })
        assertTrue(shown("Тихий дом") && shown("Вход в Author.Today"))
    }
}
