/*
 * Checks that disconnecting the account drops the stored session, chapter text, images and a
 * running download, while the book added on the device stays. NetworkSwitchApp lets the test hold
 * two things mid-flight: the slowLibrary latch keeps the sign-in's library load waiting, and
 * holdTexts keeps a download job running. The order matters: the import must land while the load
 * is held, and the disconnect must come while the job is still RUNNING.
 */
package ru.fenrira

import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

@Config(application = NetworkSwitchApp::class, qualifiers = "w360dp-h760dp")
class LogoutTest : AppTest() {
    @Test fun disconnectDropsTokenTextImagesAndDownloadsButKeepsLocalBooks() {
        // Gives the shadow file system 100 000 free blocks under filesDir, so space checks there
        // see room for the download.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        // A book imported while the sign-in's library load still waits for the server stays once that load ends.
        val slow = CountDownLatch(1).also { (app as NetworkSwitchApp).slowLibrary = it }
        signIn(); waitFor { (app as NetworkSwitchApp).slowLibrary == null }
        addLocalBook("Тихий дом")
        slow.countDown(); waitFor { !state.busy }
        assertTrue(state.library.any { it.title == "Тихий дом" })
        tap("Северный ветер"); tap("Скачать для чтения без интернета")
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val work = WorkManager.getInstance(app)
        waitFor(60_000) { shown("На устройстве: 3 глав") }
        val images = File(app.filesDir, "images/101")
        assertTrue(images.list().orEmpty().isNotEmpty())
        rule.onNodeWithContentDescription("Назад").performClick()
        // A download held on its chapter text is still running when the account is disconnected.
        (app as NetworkSwitchApp).holdTexts = true
        vm.download(3)
        // Read by the unique work name, so the state seen after disconnecting is that of this same
        // held job.
        val held = { work.getWorkInfosForUniqueWork("download-101-3").get().firstOrNull()?.state }
        waitFor { held() == WorkInfo.State.RUNNING }
        tap("Отключить Author.Today"); exact("Отключить")
        waitFor { !state.signedIn && !state.busy }
        (app as NetworkSwitchApp).holdTexts = false
        // The job is cancelled by the disconnect itself, since holdTexts is still true until the
        // sign-out has finished.
        assertEquals(WorkInfo.State.CANCELLED, held())
        assertNull(app.vault.read())
        assertTrue(runBlocking { app.database.dao().matching(101, "%") }.isEmpty())
        assertFalse(images.exists())
        assertEquals(listOf("Тихий дом"), state.library.map { it.title })
        assertTrue(shown("Тихий дом") && shown("Вход в Author.Today"))
    }
}
