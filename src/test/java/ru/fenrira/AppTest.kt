package ru.fenrira

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.fenrira.ui.ReaderViewModel

/**
 * The app as its host starts it: ReaderApp and MainActivity from the manifest under Robolectric,
 * driven through the screen by its labels, the way a user does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val host: RuleChain = RuleChain.outerRule(AppHost()).around(rule)
    val app get() = rule.activity.application as ReaderApp
    val vm get() = ViewModelProvider(rule.activity)[ReaderViewModel::class.java]
    val state get() = vm.state.value

    fun shown(label: String) = rule.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Waits (in real time: replies come from other threads, and the main looper runs what they post) until [done] holds. */
    fun waitFor(timeout: Long = 20_000, done: () -> Boolean) = rule.waitUntil(timeout) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); done() }

    fun tap(label: String) {
        waitFor { shown(label) }
        rule.onAllNodes(hasText(label, substring = true)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) {
        waitFor { shown(label) }
        rule.onNode(hasText(label).and(hasSetTextAction())).performTextReplacement(text)
        rule.waitForIdle()
    }

    /** The system reports the active network, with this transport (NetworkCapabilities.TRANSPORT_*), to the app and its callbacks. */
    fun network(transport: Int) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also { c -> shadowOf(c).addTransportType(transport)
            listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN).forEach { shadowOf(c).addCapability(it) } }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Refreshes the library from its button and waits for the refresh to end. */
    fun refresh() {
        rule.onNodeWithContentDescription("Обновить библиотеку").performClick()
        waitFor { !state.libraryLoading }
    }

    fun signIn(login: String = "reader", password: String = "reader-pass") {
        type("Логин или почта", login); type("Пароль", password); tap("Войти")
    }
}
