package ru.fenrira

import android.media.AudioTrack
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech
import ru.fenrira.speech.SpeechService

@Config(shadows = [ListenTest.PcmTrack::class])
class ListenTest : AppTest() {
    /** The built-in engine writes short[] PCM, which Robolectric's AudioTrack doesn't take; counted here. */
    @Implements(AudioTrack::class)
    class PcmTrack : ShadowAudioTrack() {
        @Implementation protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            samples += size; native_write_byte(ByteArray(size * 2), 0, size * 2, format, blocking); return size
        }
        companion object { var samples = 0L }
    }

    private val speech get() = vm.speech.value

    /** Signs in; Robolectric's system engine with a Russian voice, not started until the test calls its onInit. */
    private fun signedInEngine(): TextToSpeech {
        ShadowTextToSpeech.addVoice(Voice("ru-test", Locale.forLanguageTag("ru-RU"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        signIn()
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        return ShadowTextToSpeech.getLastTextToSpeechInstance()
    }

    @Test fun listenTappedWhileTheEngineStartsBeginsWhenItIsReady() {
        val tts = signedInEngine()
        tap("Северный ветер"); tap("Слушать"); waitFor { speech.content != null }
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor { shadowOf(tts).spokenTextList.isNotEmpty() }
    }

    @Test fun listenWithSystemAndBuiltinEngines() {
        // The system engine's utterances end when the test says so.
        val tts = signedInEngine()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor { speech.ready }
        val engine = shadowOf(tts).utteranceProgressListener
        var utterance = ""
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) { utterance = id }
            override fun onDone(id: String) = Unit
            @Deprecated("Android callback") override fun onError(id: String) = Unit
        })
        fun said(text: String) = waitFor { speech.playing && shadowOf(tts).lastSpokenText == text }
        fun endChapter() = repeat(20) { if (speech.playing) { engine.onDone(utterance); rule.waitForIdle() } }

        // The chapter open in the reader is spoken; SpeechService shows it in the foreground.
        tap("Северный ветер"); tap("Оглавление"); tap("Глава вторая")
        waitFor { state.reader?.chapter?.id == 12 }
        tap("Плеер"); tap("Слушать"); said("Картограф")
        val service = Robolectric.buildService(SpeechService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val notification = { shadowOf(service).lastForegroundNotification }
        assertEquals("Северный ветер" to "Глава вторая. Картограф", notification().extras.let { it.getString("android.title") to it.getString("android.text") })
        tap("Следующее предложение")
        said("Картограф жил в башне у маяка и каждое утро записывал, откуда дует ветер.")
        tap("Предыдущее предложение"); said("Картограф")
        tap("Пауза"); waitFor { speech.status == "Paused" }
        assertEquals("Продолжить", notification().actions[0].title)
        tap("Слушать"); said("Картограф")

        // Seek to the middle; then the end-of-chapter timer stops there instead of going on.
        tap("Движок, голос и другие настройки")
        rule.onNode(hasContentDescription("Позиция озвучивания")).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        said(", откуда дует ветер.")
        tap("Таймер сна"); tap("До конца главы"); endChapter()
        assertEquals(Triple("Completed", "Выключен", 12), Triple(speech.status, speech.timer, speech.content?.chapter?.id))
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        // Without the timer the next chapter follows, the service staying in the foreground, and the reader goes to the spoken place.
        tap("Продолжить"); said("Картограф")
        val next = Robolectric.buildService(SpeechService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        endChapter(); said("Шторм")
        assertFalse(shadowOf(next).isStoppedBySelf)
        exact("Готово") // the settings dialog's
        tap("К месту озвучивания")
        waitFor { state.reader?.chapter?.id == 13 }
        tap("Плеер"); tap("Движок, голос и другие настройки")
        tap("Прослушать пример")
        waitFor { shadowOf(tts).lastSpokenText == "Так звучит выбранный голос." && speech.status == "Paused" }

        // The built-in engine (the native stand-in) speaks the rest of the book; the service leaves.
        tap("Движок: "); tap("Встроенные")
        waitFor { speech.ready && speech.voices.single().name == "irina" }
        tap("Продолжить")
        waitFor { speech.status == "Completed" }
        assertTrue(PcmTrack.samples > 22050 && shadowOf(next).isStoppedBySelf)

        // The user's own book, on the system engine that the other books keep, is spoken from its card's "Слушать".
        exact("Готово"); repeat(4) { back() }
        addBook("Тихий дом.txt", "Первая строка книги.".toByteArray(), "Тихий дом")
        tap("Слушать")
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() !== tts }
        val system = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(system).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor { speech.content?.work?.title == "Тихий дом" && shadowOf(system).lastSpokenText == "Первая строка книги." }
    }
}
