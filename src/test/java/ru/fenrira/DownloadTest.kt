package ru.fenrira

import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import ru.fenrira.data.AuthorApi
import ru.fenrira.data.ReaderDao
import ru.fenrira.data.ReaderRepository
import ru.fenrira.data.ReaderStore
import ru.fenrira.data.SessionStore

/** The app whose calls to the book service can be held (a slow network) or fail as with no connection. */
class NetworkSwitchApp : ReaderApp() {
    @Volatile var offline = false
    @Volatile var holdTexts = false
    /** Set, the next request for the user's library waits until it counts down. */
    @Volatile var slowLibrary: CountDownLatch? = null
    override fun createRepository(sessions: SessionStore, dao: ReaderDao): ReaderStore = ReaderRepository(AuthorApi(sessions, OkHttpClient.Builder().addInterceptor {
        while (holdTexts && it.request().url.encodedPath.endsWith("/text")) Thread.sleep(20)
        if (it.request().url.encodedPath.endsWith("/user-library")) slowLibrary?.also { slowLibrary = null }?.await()
        if (offline) throw IOException("Нет сети") else it.proceed(it.request())
    }.build()), sessions, dao)
}

@Config(application = NetworkSwitchApp::class)
class DownloadTest : AppTest() {
    private val network get() = app as NetworkSwitchApp
    private fun images() = File(app.filesDir, "images/101").list().orEmpty().size

    @Test fun downloadCancelReadOfflineAndRemove() {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        signIn(); tap("Северный ветер")
        // A download held on its first chapter is cancelled; nothing of it stays.
        network.holdTexts = true
        tap("Скачать для чтения без интернета"); tap("Приостановить загрузку")
        waitFor { shown("Скачать для чтения без интернета") }
        network.holdTexts = false
        // The whole book: its chapters, its cover, gallery and chapter image.
        tap("Скачать для чтения без интернета"); network(NetworkCapabilities.TRANSPORT_WIFI)
        waitFor { shown("На устройстве: 3 глав") }
        assertEquals(4, images())
        // With no connection the downloaded chapter opens from the device.
        network.offline = true
        tap("Оглавление"); tap("Глава третья")
        waitFor { state.reader?.blocks?.lastOrNull()?.text == "Утром ветер сменился на южный." }
        repeat(2) { back() }
        // The removal takes the chapters and images away.
        tap("Удалить офлайн-копию"); exact("Удалить")
        waitFor { !shown("На устройстве") && images() == 0 }
    }
}
