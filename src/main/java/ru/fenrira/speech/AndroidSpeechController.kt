/*
 * Speaks one chapter aloud with either a platform TextToSpeech engine or a builtin one, and
 * publishes the playback status through a state flow. load() splits the content into chunks and
 * restores a saved position, and configure() sets up the engine and voice. play() takes audio
 * focus and speaks from the current chunk and offset. The listener then moves to the next chunk on
 * each finished utterance and records range progress; the last chunk leads to complete(), which
 * can open the next chapter. The utterance ids built from generation and index, and the engine
 * callbacks posted to the main looper, keep stale callbacks from touching the shared fields.
 */
package ru.fenrira.speech

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.fenrira.data.PositionEntry
import ru.fenrira.data.Preferences
import ru.fenrira.data.ReaderSettings
import ru.fenrira.data.ReaderStore
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.ReadingRules
import ru.fenrira.domain.SpeechChunk
import ru.fenrira.domain.TextProcessing

/** Живое состояние озвучки и только одна живая TTS-операция. */
class AndroidSpeechController(
    private val context: Context,
    internal val repo: ReaderStore,
    private val preferences: Preferences,
    private val scope: CoroutineScope,
) : SpeechController {
    /**
     * The only writable state; each change goes through update with copy, so fields not named keep
     * their values.
     */
    internal val mutable = MutableStateFlow(SpeechState())
    override val state: StateFlow<SpeechState> = mutable.asStateFlow()
    private val audio = context.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * initialize() clears both engines before creating one, so at most one of tts and builtin is
     * set at a time.
     */
    private var tts: TextToSpeech? = null
    private var builtin: BuiltinSpeech? = null
    /**
     * Engine requested by the last initialize(); configure() compares it to decide whether to
     * rebuild the engine.
     */
    private var engineKey: String? = null
    /**
     * Bumped by each initialize() so init callbacks from a replaced engine can see they are stale
     * and return.
     */
    private var engineGeneration = 0
    private var settings = ReaderSettings()
    /**
     * Current chunk index; it may equal chunks.size, which means the chapter was finished.
     */
    internal var chunks: List<SpeechChunk> = emptyList()
    private var index = 0
    /**
     * Character in the current chunk where the next utterance starts; spokenOffset is the last
     * position reported by the engine.
     */
    private var offset = 0
    private var spokenOffset = 0
    /**
     * Bumped by pause(), which makes the ids of utterances already sent stop passing valid().
     */
    private var generation = 0
    private var timerJob: Job? = null
    private var nextJob: Job? = null
    /**
     * Set only by the transient-loss handler so the next focus gain restarts playback.
     */
    private var resumeAfterFocus = false
    /**
     * While true, pause() keeps the audio focus instead of abandoning it.
     */
    private var keepFocus = false
    private var preview = false
    /**
     * Serializes configure(), so two overlapping calls cannot both rebuild the engine.
     */
    private val configuration = Mutex()
    private var lastSave = 0L
    private var lastSync = 0L
    private val attributes =
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

    /**
     * Focus changes arrive on the main-looper handler, on the same thread as the utterance
     * callbacks.
     */
    private val focus =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
            .setWillPauseWhenDucked(false).setOnAudioFocusChangeListener({
                when (it) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        // pause() clears resumeAfterFocus, so the playing flag is read before the
                        // call and stored after it. The focus is kept, so its gain still arrives.
                        val wasPlaying = state.value.playing; keepFocus = true; pause(); keepFocus = false; resumeAfterFocus = wasPlaying
                    }

                    // A permanent loss does not resume later, and pause() abandons the focus here
                    // because keepFocus is false.
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        pause(); resumeAfterFocus = false
                    }

                    // The gain restarts playback only if it was playing when the transient loss
                    // came.
                    AudioManager.AUDIOFOCUS_GAIN -> if (resumeAfterFocus) {
                        resumeAfterFocus = false; play()
                    }
                }
            }, handler).build()

    init {
        // Recomputes the speech settings whenever the defaults, the per-book overrides or the
        // current book change. collectLatest cancels a configuration still in progress when newer
        // settings arrive.
        scope.launch {
            combine(
                preferences.flow,
                preferences.bookOverrides,
                BookUuidFlow(state).distinctUntilChanged(),
            ) { defaults, overrides, book -> SpeechSettingsSelector()(defaults, overrides, book) }.distinctUntilChanged().collectLatest(SpeechSettingsConfigurer(this@AndroidSpeechController)::invoke)
        }
    }

    /**
     * Under the mutex, a new engine is initialized and given up to 15 seconds to leave
     * "Initializing". With the same engine, settings are applied only once voices are known.
     */
    override suspend fun configure(settings: ReaderSettings) {
        configuration.withLock {
            this.settings = settings
            if (engineKey != settings.engine) {
                initialize(settings.engine)
                // withTimeoutOrNull returns null on timeout, and only then is the no-response
                // message shown.
                if (withTimeoutOrNull(15_000) {
                        state.first { it.status != "Initializing" }
                    } == null) {
                    mutable.update {
                        it.copy(
                            message =
                                "Движок речи не ответил. Выберите другой движок.",
                            ready = false,
                        )
                    }
                }
            } else if (state.value.voices.isNotEmpty()) applySettings()
            // The same engine still starting (load() has already replaced its "Initializing"
            // status) is waited for too, so a play() right after load() finds it ready.
            else withTimeoutOrNull(15_000) { state.first { SpeechReadyCheck()(it) } }
        }
    }

    /**
     * Stops playback and shuts down both engines before starting the new one. A blank engine means
     * the platform default.
     */
    private fun initialize(engine: String) {
        pause(); tts?.shutdown(); tts = null; builtin?.close(); builtin = null; engineKey = engine
        // Captured so that callbacks arriving after a later initialize() can be ignored.
        val initialization = ++engineGeneration
        mutable.update {
            it.copy(
                status = "Initializing",
                message = null,
                engines = listOf(EngineOption(BUILTIN_ENGINE, "Встроенные")) + context.packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).map { EngineOption(it.serviceInfo.packageName, it.loadLabel(context.packageManager).toString()) }.distinctBy { it.packageName },
                voices = emptyList(),
                ready = false,
            )
        }
        // The builtin engine offers a single voice, "irina", and becomes ready once prepare
        // reports no error.
        if (engine == BUILTIN_ENGINE) {
            val speech = BuiltinSpeech(context)
            builtin = speech
            speech.prepare { error ->
                if (initialization != engineGeneration) return@prepare
                if (error != null) mutable.update {
                    it.copy(
                        status = "Error",
                        message = "Не удалось загрузить встроенный голос Ирина",
                        ready = false,
                    )
                } else {
                    mutable.update {
                        it.copy(
                            status = "Ready",
                            message = null,
                            voices = listOf(VoiceOption("irina", "Ирина", false)),
                            ready = true,
                        )
                    }
                    applySettings()
                }
            }
            // Returns so that no platform TextToSpeech is created for the builtin engine.
            return
        }
        val listenerObject =
            TextToSpeech.OnInitListener { status ->
                handler.post {
                    if (initialization != engineGeneration) return@post
                    // Returns if the engine was shut down before the post ran.
                    val speech = tts ?: return@post
                    val engines =
                        listOf(
                            EngineOption(
                                BUILTIN_ENGINE,
                                "Встроенные",
                            ),
                        ) + speech.engines.map { EngineOption(it.name, it.label) }
                    // Fails if init failed, or if a named engine is not among the installed ones.
                    if (status != TextToSpeech.SUCCESS || (!engine.isBlank() && engines.none { it.packageName == engine })) {
                        mutable.update {
                            it.copy(
                                status = "Error",
                                engines = engines,
                                message =
                                    "Движок речи недоступен. Выберите другой.",
                                ready = false,
                            )
                        }; return@post
                    }
                    speech.setAudioAttributes(attributes)
                    speech.setOnUtteranceProgressListener(listener)
                    // Russian voices come first, because false sorts before true, then by name.
                    // Each label adds the locale name shown in Russian.
                    val allVoices =
                        (speech.voices ?: emptySet()).sortedWith(
                            compareBy<Voice> { it.locale.language != "ru" }.thenBy { it.name },
                        ).map {
                            VoiceOption(
                                it.name,
                                "${it.name} · ${it.locale.getDisplayName(Locale.forLanguageTag("ru"))}",
                                it.isNetworkConnectionRequired,
                            )
                        }
                    mutable.update {
                        it.copy(
                            status = "Ready",
                            message = null,
                            engines = engines,
                            voices = allVoices,
                            ready = true,
                        )
                    }; applySettings()
                }
            }
        // Without an engine name, the two-argument constructor binds the system default engine.
        tts =
            if (engine.isBlank()) TextToSpeech(context, listenerObject) else TextToSpeech(
                context,
                listenerObject,
                engine,
            )
    }

    /**
     * Sets ready to whether the voice, rate and pitch were all accepted. Each failure pauses and
     * clears ready, so play() returns early until the settings are fixed.
     */
    private fun applySettings() {
        if (engineKey == BUILTIN_ENGINE) {
            // The builtin engine accepts a blank voice or "irina"; speed and pitch go with each
            // utterance in speakText.
            val available = settings.voice.isBlank() || settings.voice == "irina"
            if (!available) pause()
            mutable.update {
                it.copy(
                    message =
                        if (available) null else "Выбранный встроенный голос недоступен",
                    ready = available,
                )
            }
            return
        }
        val engine = tts ?: return
        // An explicitly chosen voice must exist by exact name on the current engine.
        if (settings.voice.isNotBlank()) {
            val voice =
                (engine.voices ?: emptySet()).find { it.name == settings.voice } ?: run {
                pause()
                mutable.update {
                    it.copy(
                        message =
                            "Выбранный голос недоступен. Выберите другой голос.",
                        ready = false,
                    )
                }; return
            }
            if (engine.setVoice(voice) == TextToSpeech.ERROR) {
                pause()
                mutable.update {
                    it.copy(
                        message = "Не удалось применить выбранный голос",
                        ready = false,
                    )
                }; return
            }
        } else {
            // With no voice chosen, the first offline Russian voice is tried, then any Russian
            // voice; with neither, playback is not ready.
            val voice =
                (engine.voices ?: emptySet()).firstOrNull {
                    it.locale.language == "ru" && !it.isNetworkConnectionRequired
                } ?: (engine.voices ?: emptySet()).firstOrNull {
                    it.locale.language == "ru"
                }
            if (voice == null || engine.setVoice(voice) == TextToSpeech.ERROR) {
                pause()
                mutable.update {
                    it.copy(
                        message =
                            "Выберите доступный голос для озвучивания",
                        ready = false,
                    )
                }; return
            }
        }
        // Both calls run even if the first fails; readiness needs both.
        val rate = engine.setSpeechRate(settings.speed)
        val pitch = engine.setPitch(settings.pitch)
        val locallyApplied = rate != TextToSpeech.ERROR && pitch != TextToSpeech.ERROR
        if (!locallyApplied) pause()
        mutable.update {
            it.copy(
                message =
                    if (!locallyApplied) "Движок не принял скорость или тон" else null,
                ready = locallyApplied,
            )
        }
    }

    override suspend fun load(
        content: ReaderContent,
        startBlock: Int?,
    ) {
        // The same work, chapter, revision and blocks with no explicit start only reconfigures,
        // keeping the current position and playback.
        val current = state.value.content
        if (current != null && current.work.id == content.work.id && current.chapter.id == content.chapter.id && current.chapter.revision ==
            content.chapter.revision && current.blocks == content.blocks && startBlock == null
        ) {
            return configure(
                preferences.forBook(
                    content.work.bookUuid,
                ).first(),
            )
        }
        // Chunking runs on the Default dispatcher after pausing, so no utterance still refers to
        // the old chunks.
        pause(); chunks = withContext(Dispatchers.Default) { SpeechChunkLoader(content)(this) }
        // The saved "speech" position of this chapter, or null.
        val position =
            repo.dao.chapterPosition(
                repo.owner(content.work.id),
                content.work.id,
                content.chapter.id,
                "speech",
            )
        // The saved chunk and offset can be reused only for the same chapter revision. A different
        // revision of the same chapter instead maps its anchors back to a block, and otherwise the
        // block is 0.
        val currentRevision =
            position != null && position.chapter == content.chapter.id && position.revision == content.chapter.revision
        val migrated =
            if (position != null && position.chapter == content.chapter.id && !currentRevision) TextProcessing.restoreBlock(
                content.blocks,
                position.anchors,
            ) else 0
        // An explicit startBlock wins. With startBlock 3 and chunk blocks [0,0,2,4], index becomes
        // 3; if no chunk reaches the block, -1 is coerced to 0.
        val block = startBlock ?: if (currentRevision) position!!.block else migrated
        index =
            chunks.indexOfFirst { it.block >= block }
                .coerceAtLeast(0)
        // For the same revision, the saved chunk index, clamped to the list, replaces the block
        // lookup.
        if (startBlock == null && currentRevision) index = position!!.speechChunk.coerceIn(0, (chunks.size - 1).coerceAtLeast(0))
        // A saved fraction of 1 or more marks the chapter as finished; play() then rewinds to the
        // start.
        if (startBlock == null && currentRevision && position!!.fraction >= 1.0) index = chunks.size
        // The offset is restored only for the same revision without a start block, clamped to the
        // chunk length; with index at chunks.size it is 0.
        offset =
            if (startBlock != null || !currentRevision) 0 else position!!.speechOffset.coerceIn(
                0,
                chunks.getOrNull(index)?.text?.length
                    ?: 0,
            )
        spokenOffset = offset
        mutable.update {
            it.copy(
                status = "Paused",
                content = content,
                block = block,
                progress = progress(),
                voices = it.voices,
                engines = it.engines,
                ready = it.ready,
                timer = it.timer,
            )
        }
        configure(preferences.forBook(content.work.bookUuid).first())
    }

    /**
     * Does nothing until the engine is ready, and fails if the work disables speech or has no
     * chunks.
     */
    override fun play() {
        if (!state.value.ready) return
        if (state.value.content?.work?.enableTts != true) {
            return fail(
                "Озвучивание для этой книги недоступно",
            )
        }
        if (chunks.isEmpty()) return fail("В главе нет текста для озвучивания")
        // A finished chapter starts again from its first chunk.
        if (index >= chunks.size) {
            index = 0; offset = 0; spokenOffset = 0
        }
        resumeAfterFocus = false; preview = false
        // The foreground service is started before focus is requested.
        ContextCompat.startForegroundService(context, Intent(context, SpeechService::class.java))
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mutable.update {
                it.copy(
                    status = "Paused",
                    message = "Не удалось получить аудиофокус",
                )
            }; return
        }
        mutable.update {
            it.copy(
                status = "Playing",
                message = null,
            )
        }; speak()
    }

    /**
     * Speaks the rest of the current chunk from offset, or completes the chapter when index is
     * past the end.
     */
    private fun speak() {
        val chunk = chunks.getOrNull(index) ?: return complete()
        // An exhausted or empty chunk is skipped by recursing on the next index.
        if (offset >= chunk.text.length) {
            index++; offset = 0; return speak()
        }
        spokenOffset = offset
        // The id has the form "generation:index", for example "7:2", which valid() compares with
        // the current values.
        val id = "${++generation}:$index"
        // Range positions reported for this substring are relative to offset, so onRangeStart adds
        // offset back.
        val text = chunk.text.substring(offset)
        // fail() pauses, and the update below still records the block and progress.
        if (speakText(text, id) == TextToSpeech.ERROR) {
            fail("Движок не смог произнести текст. Проверьте голос и подключение.")
        }
        mutable.update {
            it.copy(
                block = chunk.block,
                progress = progress(),
            )
        }
    }

    /**
     * The builtin engine is used when present, with its callbacks passed to the listener under the
     * same token. Platform speech flushes the queue, and no engine gives ERROR.
     */
    private fun speakText(text: String, token: String): Int {
        builtin?.let {
            it.speak(
                text,
                settings.speed,
                settings.pitch,
                { listener.onDone(token) },
                { listener.onError(token) },
            )
            return TextToSpeech.SUCCESS
        }
        return tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, token) ?: TextToSpeech.ERROR
    }

    private val listener =
        object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = Unit

            // Engine callbacks are posted to the main looper before touching shared fields.
            override fun onDone(utteranceId: String) {
                handler.post {
                    // The end of a voice preview only clears the flag.
                    if (utteranceId == "preview") {
                        preview = false
                        return@post
                    }
                    // Only the current utterance, while playing, moves on; ids from before the
                    // last pause() fail valid().
                    if (utteranceId.valid()) {
                        index++; offset = 0; spokenOffset = 0; savePosition()
                        if (index >= chunks.size) complete() else speak()
                    }
                }
            }

            @Deprecated("Android callback")
            override fun onError(utteranceId: String) {
                handler.post {
                    // An error counts for the current utterance, or for a preview that is still in
                    // progress.
                    if ((
                            utteranceId.valid() ||
                                (utteranceId == "preview" && preview)
                        )
                    ) {
                        preview = false
                        fail("Ошибка синтеза речи. Проверьте доступность голоса.")
                    }
                }
            }

            override fun onRangeStart(
                utteranceId: String,
                start: Int,
                end: Int,
                frame: Int,
            ) {
                // Example: offset 120 and start 15 give spokenOffset 135, clamped to the chunk
                // length. The position is saved at most once every 3 seconds.
                handler.post {
                    if (!utteranceId.valid()) return@post
                    spokenOffset =
                        (offset + start).coerceAtMost(
                            chunks.getOrNull(index)?.text?.length
                                ?: 0,
                        )
                    if (System.currentTimeMillis() - lastSave > 3000) savePosition()
                    mutable.update { it.copy(progress = progress()) }
                }
            }
        }

    /**
     * Both the generation and the index must match, and playback must be playing.
     */
    private fun String.valid() = this == "$generation:$index" && state.value.playing

    /**
     * Characters before the current chunk plus spokenOffset, divided by the total. Chunks of 100,
     * 50 and 50 with index 1 and spokenOffset 25 give 125/200 = 0.625. Total is at least 1, so an
     * empty list gives 0.
     */
    private fun progress(): Float {
        val total = chunks.sumOf { it.text.length }.coerceAtLeast(1)
        val before = chunks.take(index).sumOf { it.text.length }
        return ((before + spokenOffset).toFloat() / total).coerceIn(0f, 1f)
    }

    override fun pause() {
        // Bumping generation voids the callbacks of the stopped utterance, and offset =
        // spokenOffset resumes from the last reported range. It also cancels a pending
        // next-chapter load, saves with a forced flush, and abandons focus unless keepFocus is
        // set.
        resumeAfterFocus = false; nextJob?.cancel(); nextJob = null; generation++; preview = false; tts?.stop(); builtin?.stop(); offset = spokenOffset
        if (state.value.content != null) mutable.update { it.copy(status = "Paused") }
        savePosition(true); if (!keepFocus) audio.abandonAudioFocusRequest(focus)
    }

    override fun stop() {
        // Unlike pause(), it also cancels the sleep timer and resets the timer label.
        pause(); timerJob?.cancel(); mutable.update { it.copy(status = "Idle", timer = "Выключен") }
    }

    /**
     * Stops and drops the chapter, so the state has no content.
     */
    override fun clear() {
        stop(); chunks = emptyList(); index = 0; offset = 0; spokenOffset = 0; mutable.update { it.copy(content = null, block = 0, progress = 0f) }
    }

    /**
     * Moves by delta chunks, clamped to the list, starting at the chunk start, and resumes if it
     * was playing.
     */
    override fun move(delta: Int) {
        val wasPlaying = state.value.playing
        pause()
        index = (index + delta).coerceIn(0, (chunks.size - 1).coerceAtLeast(0))
        offset = 0; spokenOffset = 0; mutable.update { it.copy(block = chunks.getOrNull(index)?.block ?: 0, progress = progress()) }; savePosition()
        if (wasPlaying) play()
    }

    override fun seek(fraction: Float) {
        val wasPlaying = state.value.playing
        // Example: chunks of 100, 50 and 50 with fraction 0.6 give a target of 120, which lands on
        // index 1 at offset 20. Fraction 1 stops on the last chunk at its end, so play() completes
        // the chapter at once.
        pause(); val total = chunks.sumOf { it.text.length }
        var target = (total * fraction.coerceIn(0f, 1f)).toInt(); index = 0
        for ((i, chunk) in chunks.withIndex()) {
            index = i
            if (target < chunk.text.length || i == chunks.lastIndex) break
            target -= chunk.text.length
        }
        // Never start in the middle of a surrogate pair.
        offset =
            target.coerceIn(
                0,
                chunks.getOrNull(index)?.text?.length
                    ?: 0,
            ).let { if (it in 1..<(chunks.getOrNull(index)?.text?.length ?: 0) && chunks.getOrNull(index)?.text?.get(it)?.isLowSurrogate() == true) it - 1 else it }
        spokenOffset = offset; mutable.update { it.copy(block = chunks.getOrNull(index)?.block ?: 0, progress = progress()) }; savePosition()
        if (wasPlaying) play()
    }

    /**
     * Pauses first so the preview replaces chapter speech. The "preview" token keeps its callbacks
     * apart from chapter utterances.
     */
    override fun previewVoice() {
        pause()
        if (!state.value.ready) return
        preview = true
        if (speakText("Так звучит выбранный голос.", "preview") == TextToSpeech.ERROR) {
            fail("Не удалось прослушать голос")
        }
    }

    /**
     * The leading number of the label is read as minutes, so "15 ..." stops playback after 15
     * minutes. A label without a number only cancels the old timer and stores the label.
     */
    override fun timer(value: String) {
        timerJob?.cancel(); mutable.update { it.copy(timer = value) }; val minutes =
            value.substringBefore(' ').toIntOrNull()
        if (minutes != null) {
            timerJob =
                scope.launch {
                    delay(minutes * 60_000L); stop()
                }
        }
    }

    /**
     * Does nothing without content. The completion save uses user 0 for negative work ids,
     * otherwise the session user, and is skipped when neither exists.
     */
    private fun complete() {
        val content = state.value.content ?: return
        spokenOffset = 0; offset = 0
        val userId = if (content.work.id >= 0) repo.sessions.read()?.userId else 0
        val last =
            chunks.lastOrNull()
        if (userId != null &&
            last != null
        ) {
            scope.launch { SpeechCompletionSaver(content, this@AndroidSpeechController, userId, last)(this) }
        }
        mutable.update { it.copy(status = "Completed", progress = 1f) }
        audio.abandonAudioFocusRequest(focus)
        // The chapter-end timer turns itself off here and prevents moving to the next chapter.
        if (state.value.timer == "До конца главы") return timer("Выключен")
        val next = ReadingRules.next(
            content.chapters,
            content.chapter.id,
        )
        // Any pause() during the load changes generation, so the opened chapter is dropped instead
        // of played.
        if (settings.autoNext && next != null) {
            val currentGeneration = generation
            nextJob =
                scope.launch {
                    mutable.update {
                        it.copy(status = "LoadingNextChapter")
                    }
                    try {
                        val nextContent = repo.open(content.work.id, next.id)
                        if (generation != currentGeneration) return@launch
                        nextJob = null; load(nextContent, 0); play()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        fail(
                            error.message
                                ?: "Не удалось открыть следующую главу",
                        )
                    }
                }
        }
    }

    /**
     * Every failure pauses first, and then shows Error with the message.
     */
    private fun fail(message: String) {
        pause(); mutable.update { it.copy(status = "Error", message = message) }
    }

    /**
     * Needs content, a user and a current chunk, so nothing is saved once index is past the end.
     */
    private fun savePosition(synchronize: Boolean = false) {
        val content = state.value.content ?: return
        val userId =
            if (content.work.id < 0) 0 else repo.sessions.read()?.userId
                ?: return
        val chunk =
            chunks.getOrNull(index) ?: return
        lastSave = System.currentTimeMillis()
        val position =
            PositionEntry(
                userId,
                content.work.id,
                "speech",
                content.chapter.id,
                chunk.block,
                progress().toDouble(),
                lastSave,
                content.chapter.revision,
                content.work.id >= 0,
                index,
                spokenOffset,
                TextProcessing.anchors(content.blocks, chunk.block),
            )
        // Flushes when forced or when 30 seconds have passed since the last flush; other saves
        // only carry flush false.
        val flush = synchronize || lastSave - lastSync >= 30_000
        if (flush) lastSync = lastSave
        scope.launch { SpeechPositionSaver(content, this@AndroidSpeechController, userId, position, flush)(this) }
    }

    companion object {
        private const val BUILTIN_ENGINE = "builtin"
    }
}
