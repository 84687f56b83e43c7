package ru.fenrira.speech

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.session.MediaSession
import android.media.session.PlaybackState
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import ru.fenrira.ReaderApp

/**
 * Keeps listening in the foreground: a notification naming the spoken book and chapter with
 * pause/continue, and a media session whose play and pause reach the app's speech controller.
 * Every state, and every start, goes through show(), so startForeground always comes first and
 * the service leaves as soon as speech is idle.
 */
class SpeechService : Service() {
    // Dispatched, not immediate: a chapter's end and the automatic next chapter's loading come in
    // one turn of the main loop, so the service sees only the latter and stays in the foreground.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val speech get() = (application as ReaderApp).speech
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Озвучивание", NotificationManager.IMPORTANCE_LOW),
        )
        session = MediaSession(this, "SpeechService").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = speech.play()

                override fun onPause() = speech.pause()
            })
            isActive = true
        }
        // Progress alone doesn't renew the notification; status or chapter changes do.
        scope.launch { speech.state.distinctUntilChanged { a, b -> a.status == b.status && a.content === b.content }.collect(::show) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            PAUSE -> speech.pause()
            PLAY -> speech.play()
        }
        show(speech.state.value)
        return START_NOT_STICKY
    }

    private fun show(state: SpeechState) {
        val playing = state.playing
        session.setPlaybackState(
            PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE)
                .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build(),
        )
        val action = PendingIntent.getService(
            this, 0, Intent(this, SpeechService::class.java).setAction(if (playing) PAUSE else PLAY),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(if (playing) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(state.content?.work?.title).setContentText(state.content?.chapter?.title)
            .setOngoing(playing).setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
                    if (playing) "Пауза" else "Продолжить", action,
                ).build(),
            )
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0)).build()
        ServiceCompat.startForeground(this, ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        // Paused keeps the notification so speech can be continued from it; any other state
        // without speech ahead (Idle, Completed, Error) ends the service.
        if (state.status !in setOf("Playing", "Paused", "LoadingNextChapter")) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel(); session.release(); super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        private const val CHANNEL = "speech"
        private const val ID = 1
        private const val PAUSE = "ru.fenrira.speech.PAUSE"
        private const val PLAY = "ru.fenrira.speech.PLAY"
    }
}
