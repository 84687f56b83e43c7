/*
 * Speaks text by streaming synthesized samples into an AudioTrack, with all engine work on one
 * background thread and callbacks posted to the main thread. prepare creates the NativeEngine and
 * must finish first, because speak fails when the engine is still null. A shared generation
 * counter ties each speak call to its run: stop increments it, so queued or running work sees a
 * mismatch, stops writing and skips its callbacks. audioLock guards the current track, which the
 * worker creates and releases while stop pauses it from the calling thread.
 */
package ru.fenrira.speech

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class BuiltinSpeech(private val context: Context) {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Incremented by every stop; each speak captures the value and treats any later change as
     * cancellation.
     */
    private val generation = AtomicInteger()
    private val audioLock = Any()
    @Volatile private var engine: NativeEngine? = null
    private var track: AudioTrack? = null

    /**
     * LinkageError is caught as well, so a linking failure while building the engine reaches done
     * instead of escaping the worker thread.
     */
    fun prepare(done: (Throwable?) -> Unit) {
        worker.execute {
            val error = try {
                engine = NativeEngine(context)
                null
            } catch (caught: Exception) {
                caught
            } catch (caught: LinkageError) {
                caught
            }
            main.post { done(error) }
        }
    }

    /**
     * Calls stop first, so the captured generation belongs to this call alone; done or failed run
     * only if no later stop or speak has happened.
     */
    fun speak(text: String, speed: Float, pitch: Float, done: () -> Unit, failed: () -> Unit) {
        stop()
        val current = generation.get()
        worker.execute {
            val wakeLock = context.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenriRa:Irina")
            // Clears track only when it still points at this run's output, so a newer run's track
            // is kept, and releases the wake lock if it is held.
            fun finalize(reference: AudioTrack?) {
                synchronized(audioLock) {
                    if (track === reference) track = null
                    reference?.release()
                }
                if (wakeLock.isHeld) wakeLock.release()
            }
            var audio: AudioTrack? = null
            try {
                // A stop between this call and the worker starting the task cancels the run before
                // any resource is taken.
                if (generation.get() != current) return@execute
                // 30 * 60 * 1000 = 1,800,000 ms caps how long the lock can stay held.
                wakeLock.acquire(30 * 60 * 1000L)
                val minimum = AudioTrack.getMinBufferSize(
                    22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                )
                // getMinBufferSize returns a negative error code for unsupported parameters, which
                // check turns into the failed path.
                check(minimum > 0)
                val output = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder().setSampleRate(22050)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                    )
                    .setBufferSizeInBytes(max(minimum, 16_384))
                    .setTransferMode(AudioTrack.MODE_STREAM).build()
                audio = output
                check(output.state == AudioTrack.STATE_INITIALIZED)
                synchronized(audioLock) {
                    // Checked again under the lock, so a stop that has already run cannot leave a
                    // newly published track playing.
                    if (generation.get() != current) return@execute
                    track = output
                    output.playbackParams = PlaybackParams().setSpeed(speed).setPitch(pitch)
                    output.play()
                }
                val synthesizer = checkNotNull(engine)
                var written = 0L
                // Non-blocking writes repeat until the chunk is used up or the run is cancelled; a
                // zero count means the buffer is full, so it sleeps 5 ms and retries. The lambda
                // returns whether this run is still current.
                val status = synthesizer.speak(text, 0) { samples ->
                    var offset = 0
                    while (offset < samples.size && generation.get() == current) {
                        val count = output.write(
                            samples, offset, samples.size - offset,
                            AudioTrack.WRITE_NON_BLOCKING,
                        )
                        check(count >= 0)
                        offset += count
                        written += count
                        if (count == 0) Thread.sleep(5)
                    }
                    generation.get() == current
                }
                if (generation.get() != current) return@execute
                // Any status other than 1 goes to failed.
                check(status == 1)
                // Wait until every written frame has been played; the head position is an unsigned 32-bit counter that wraps.
                var previousHead = 0L
                var wraps = 0L
                while (generation.get() == current) {
                    val head = Integer.toUnsignedLong(output.playbackHeadPosition)
                    // For example, a previous head of 4,294,967,000 followed by 200 adds 2^32,
                    // giving an absolute position of 4,294,967,496.
                    if (head < previousHead) wraps += 1L shl 32
                    val absolute = head + wraps
                    if (absolute >= written) break
                    previousHead = head
                    Thread.sleep(10)
                }
                main.post { if (generation.get() == current) done() }
            } catch (caught: Exception) {
                main.post { if (generation.get() == current) failed() }
            } finally {
                finalize(audio)
            }
        }
    }

    /**
     * Increments generation before anything else so the worker loops see cancellation, then pauses
     * and flushes the track to drop buffered audio; an IllegalStateException from the track is
     * ignored.
     */
    fun stop() {
        generation.incrementAndGet()
        engine?.cancel()
        synchronized(audioLock) {
            track?.let { audio ->
                try { audio.pause(); audio.flush() } catch (_: IllegalStateException) {}
            }
        }
    }

    /**
     * Engine teardown is queued behind any running speak task. After shutdown the executor accepts
     * no new tasks, so later prepare or speak calls are rejected.
     */
    fun close() {
        stop()
        worker.execute {
            engine?.close()
            engine = null
        }
        worker.shutdown()
    }

}
