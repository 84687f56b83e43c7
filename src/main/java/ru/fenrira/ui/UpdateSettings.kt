/*
 * Renders the app-update settings section from two lifecycle-aware state flows, the updater state
 * and the speech playback state. Each control forwards a user action to `vm.app.updates`, and the
 * UI re-renders from the resulting state flags `busy`, `downloaded` and `progress`. Installing is
 * blocked while speech plays and, when allowed, first saves the reading position and pauses
 * speech.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

@Composable
fun UpdateSettings(vm: ReaderViewModel) {
    val updates = vm.app.updates
    val state by updates.state.collectAsStateWithLifecycle()
    val speech by vm.speech.collectAsStateWithLifecycle()
    Heading("Обновления приложения")
    Text("Тихая читалка · 0.4.1")
    // The channel picker is hidden while busy; any channel value other than "beta" is shown as
    // stable.
    if (!state.busy) Choice("Канал обновлений", if (state.channel == "beta") "Тестовый" else "Стабильный", listOf("Стабильный", "Тестовый")) { updates.channel(if (it == "Тестовый") "beta" else "stable") }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("Скачивать только по Wi-Fi", modifier = Modifier.weight(1f))
        Switch(
            checked = state.wifiOnly,
            onCheckedChange = { updates.wifiOnly(it) },
            modifier = Modifier.semantics { contentDescription = "Скачивать обновления только по Wi-Fi" }
        )
    }
    AccessibleButton("Проверить обновления", enabled = !state.busy) { updates.check() }
    // A polite live region lets screen readers announce status messages without interrupting.
    if (state.message.isNotBlank()) Text(state.message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    state.release?.let { release ->
        Text("Версия ${release.versionName} · ${"%.1f".format(Locale.forLanguageTag("ru"), release.size / 1_048_576.0)} МБ")
        Text(release.notes)
        // A progress of zero is not shown, so the progress line and cancel button appear only once
        // the download has started.
        if (state.busy && state.progress > 0) {
            Text("Загружено ${state.progress}%")
            TextButton(onClick = updates::cancel, content = ComposableSingletonsUpdateSettings.cancelDownloadButton)
        }
        // The lambda passed to `install` stores the position and pauses speech; the hint below
        // explains the disabled button.
        if (state.downloaded) AccessibleButton("Установить обновление", enabled = !state.busy && !speech.playing, onClick = { updates.install { vm.flushPosition(); vm.app.speech.pause() } })
        else AccessibleButton("Скачать обновление", enabled = !state.busy, onClick = { updates.download() })
        if (speech.playing && state.downloaded) Text("Для установки сначала поставьте чтение на паузу")
    }
    Text("Установка начинается только по вашей команде и с подтверждением Android. Выпуски: releases.example.")
}
