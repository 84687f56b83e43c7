/*
 * Runs the app's AndroidSpeechController under Robolectric with a shadow text-to-speech engine. It
 * checks when the spoken place is saved, the chapter end with an end-of-chapter timer, refusal for
 * works with speech disabled, audio-focus loss and return, and a fifteen-minute timer. Setup
 * stores a session for reader 101, adds a Russian voice and completes engine init. It then swaps
 * the engine's listener for one that only records started utterance ids, so tests drive progress
 * by calling the controller's captured listener. Each test starts with chapter 1 of work 5
 * playing.
 */
package ru.fenrira.speech

import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import ru.fenrira.data.GatewayApp
import ru.fenrira.data.GatewayDouble.Companion.chapter
import ru.fenrira.data.GatewayDouble.Companion.work
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.Session
import ru.fenrira.domain.TextBlock

@RunWith(RobolectricTestRunner::class)
@Config(application = GatewayApp::class)
class SpeechControllerTest {
    private val app = ApplicationProvider.getApplicationContext<GatewayApp>()
    private val speech get() = app.speech as AndroidSpeechController
    private val looper get() = shadowOf(Looper.getMainLooper())
    /** Ids of the utterances started so far, and the controller's own listener, which the test calls. */
    private val ids = mutableListOf<String>()
    private lateinit var engine: UtteranceProgressListener

    /**
     * Polls up to 250 times, idling the main looper and sleeping 20 ms between tries, so it waits
     * about five seconds before failing. By default it waits for a non-null value.
     */
    private fun <T> await(read: suspend () -> T, ok: (T) -> Boolean = { it != null }): T {
        repeat(250) { looper.idle(); val value = runBlocking { read() }; if (ok(value)) return value; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /**
     * Reads the saved "speech" position of reader 101 in work 5 from the app database.
     */
    private fun saved() = runBlocking { app.database.dao().position(101, 5, "speech") }

    /** The app's controller on the default engine with a Russian voice, playing a two-sentence chapter 1 of 2. */
    @Before fun play() {
        app.vault.write(Session("token", 101))
        ShadowTextToSpeech.addVoice(Voice("ru-test", Locale.forLanguageTag("ru-RU"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val tts = await({ ShadowTextToSpeech.getLastTextToSpeechInstance() })
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        await({ speech.state.value.ready }, { it })
        // The controller's listener is captured before the replacement below, so the test can
        // still call it.
        engine = shadowOf(tts).utteranceProgressListener
        // Utterances end only when the test calls engine.onDone.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) { ids += utteranceId }
            override fun onDone(utteranceId: String) = Unit
            @Deprecated("Android callback") override fun onError(utteranceId: String) = Unit
        })
        val chapters = listOf(chapter(1), chapter(2))
        val blocks = listOf(TextBlock("a", "Первое предложение главы."), TextBlock("b", "Второе предложение главы."))
        runBlocking { speech.load(ReaderContent(work(5), chapters[0], chapters, blocks)) }
        speech.play()
        await({ ids.lastOrNull() })
    }

    @Test fun placeIsSavedAtMostEveryThreeSecondsWhileSpeakingAndOnPause() {
        // Reports that the engine reached a char offset in the latest utterance, then lets the
        // main looper run the controller's handling.
        fun range(start: Int) { engine.onRangeStart(ids.last(), start, start + 3, 0); looper.idle() }
        fun offset(expected: Int) = await({ saved()?.speechOffset }, { it == expected })
        range(5); offset(5)
        // Ten idles over about 300 ms give a save time to happen. The offset stays 5 because three
        // seconds have not yet passed.
        range(9); repeat(10) { looper.idle(); Thread.sleep(30) }
        assertEquals(5, saved()?.speechOffset)
        // Once three seconds have passed, the next range is saved again.
        Thread.sleep(3_000)
        range(14); offset(14)
        range(17); speech.pause(); offset(17)
        // The first save and the pause are sent to the service; the save in between is only kept.
        await({ app.gateway.uploads.size }, { it == 2 })
    }

    @Test fun chapterEndSavesCompletedPlaceAndEndOfChapterTimerStopsThere() {
        speech.timer("До конца главы")
        // Finishing the first sentence starts the second utterance and saves chunk 1.
        engine.onDone(ids.last()); await({ ids.size to saved()?.speechChunk }, { it == 2 to 1 })
        engine.onDone(ids.last())
        val done = await({ saved() }, { it?.fraction == 1.0 })!!
        // The completed place is the end of the last chunk: chunk 1, at an offset equal to its
        // length.
        assertEquals(1 to "Второе предложение главы.".length, done.speechChunk to done.speechOffset)
        // No next chapter is opened; the timer is switched off.
        assertEquals("Completed" to "Выключен", speech.state.value.let { it.status to it.timer })
    }

    @Test fun workWhoseAuthorDisabledSpeechIsRefused() {
        val chapters = listOf(chapter(1))
        runBlocking { speech.load(ReaderContent(work(6, "Книга 6", "enableTTS" to false), chapters[0], chapters, listOf(TextBlock("a", "Текст.")))) }
        val spoken = ids.size
        speech.play(); looper.idle()
        assertEquals("Error" to "Озвучивание для этой книги недоступно", speech.state.value.let { it.status to it.message })
        assertEquals(spoken, ids.size)
    }

    @Test fun brieflyLostFocusIsKeptSoItsReturnResumesSpeech() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // The engine's start abandoned the focus before playing; only what follows counts.
        ReflectionHelpers.setField(audio, "lastAbandonedAudioFocusRequest", null)
        val listener = audio.lastAudioFocusRequest.listener
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals("Paused", speech.state.value.status)
        // Android sends the focus back only to a request that is still held.
        assertNull(audio.lastAbandonedAudioFocusRequest)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // When focus returns, speech resumes as a newly started utterance.
        await({ ids.size }, { it == 2 })
        assertEquals("Playing", speech.state.value.status)
    }

    @Test fun fifteenMinuteTimerStopsPlayback() {
        speech.timer("15 минут")
        // Fourteen simulated minutes leave playback on. One more minute stops it to Idle and turns
        // the timer off.
        looper.idleFor(Duration.ofMinutes(14))
        assertEquals("Playing", speech.state.value.status)
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals("Idle" to "Выключен", speech.state.value.let { it.status to it.timer })
    }
}
