/*
 * Hosts the Compose reader screen and feeds it files that other apps share with or open in this
 * app. receiveFiles turns send and view intents into a de-duplicated list of content URIs, held in
 * observable state. ReaderRoot gets that list, a callback that empties it, and a callback that
 * requests the notification permission on API 33 and above. The color scheme follows the view
 * model's theme setting. The reading position is saved on every stop, and an update check runs on
 * every start.
 */
package ru.fenrira

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.fenrira.ui.ReaderRoot
import ru.fenrira.ui.ReaderViewModel

class MainActivity : ComponentActivity() {
    private val vm: ReaderViewModel by viewModels()
    /**
     * The result callback is empty, so nothing reacts to whether the permission is granted or
     * denied.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    /**
     * This is Compose state, so each assignment recomposes ReaderRoot with the new list.
     */
    private var incoming by mutableStateOf<List<Uri>>(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity has a non-null bundle, so the launch intent is not read a second
        // time.
        if (savedInstanceState == null) receiveFiles(intent)
        setContent {
            val settings by vm.settings.collectAsStateWithLifecycle()
            // "dark" and "light" force a scheme. Any other value follows the system setting.
            val dark = when (settings.theme) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme(primary = Color(0xFFB9CDB2), background = Color(0xFF151815)) else lightColorScheme(primary = Color(0xFF36583B), background = Color(0xFFF9FAF5))) {
                // The third argument empties incoming. The trailing lambda requests
                // POST_NOTIFICATIONS, which only exists from API 33.
                ReaderRoot(vm, incoming, { incoming = emptyList() }) {
                    if (android.os.Build.VERSION.SDK_INT >= 33) permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * setIntent keeps getIntent pointing at the newest intent.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); receiveFiles(intent) }

    /**
     * The position is flushed before super.onStop runs.
     */
    override fun onStop() { vm.flushPosition(); super.onStop() }

    override fun onStart() { super.onStart(); (application as ReaderApp).updates.check(true) }

    private fun receiveFiles(intent: Intent?) {
        // A null intent or an unrelated action gives an empty list, which also clears incoming.
        val uris = when (intent?.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            // A missing array extra becomes an empty list through orEmpty.
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            else -> emptyList()
        }
        // Чужие приложения могут прислать путь файла — принимаем только переданный контент.
        incoming = uris.filter { it.scheme == "content" }.distinct()
    }
}
