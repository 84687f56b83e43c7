/*
 * Builds the app-wide services once in onCreate and exposes them as read-only lateinit properties.
 * Their order matters. The vault serves as the session store for the repository. The personal
 * library wraps that repository. createSpeech reads repository and preferences, so those must be
 * assigned first. The factory methods are protected and open, so a subclass can replace the
 * repository or the speech controller.
 */
package ru.fenrira

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.fenrira.data.AuthorApi
import ru.fenrira.data.PersonalLibrary
import ru.fenrira.data.PersonalReaderStore
import ru.fenrira.data.Preferences
import ru.fenrira.data.ReaderDao
import ru.fenrira.data.ReaderDatabase
import ru.fenrira.data.ReaderRepository
import ru.fenrira.data.ReaderStore
import ru.fenrira.data.SessionStore
import ru.fenrira.data.TokenVault
import ru.fenrira.speech.AndroidSpeechController
import ru.fenrira.speech.SpeechController
import ru.fenrira.update.AppUpdates

open class ReaderApp : Application() {
    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its siblings.
     * Main.immediate starts a launch inline when the caller is already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var vault: TokenVault; private set
    lateinit var updates: AppUpdates; private set
    lateinit var database: ReaderDatabase; private set
    lateinit var repository: ReaderStore; private set
    lateinit var personal: PersonalLibrary; private set
    lateinit var preferences: Preferences; private set
    lateinit var speech: SpeechController; private set

    override fun onCreate() {
        super.onCreate()
        val v = TokenVault(this); vault = v
        // The migrations upgrade the schema from version 1 to 2 and from 2 to 3.
        val db = Room.databaseBuilder(this, ReaderDatabase::class.java, "reader.db")
            .addMigrations(ReaderDatabase.MIGRATION_1_2, ReaderDatabase.MIGRATION_2_3)
            .build()
        database = db
        personal = PersonalLibrary(this, db)
        repository = PersonalReaderStore(createRepository(v, db.dao()), personal)
        // This is not awaited, so onCreate continues as soon as the coroutine first suspends.
        scope.launch { personal.migrateAtRegistry() }
        preferences = Preferences(this)
        // Reading an unassigned lateinit property throws, so this line must stay after repository
        // and preferences.
        speech = createSpeech()
        updates = AppUpdates(this, scope)
    }

    protected open fun createRepository(sessions: SessionStore, dao: ReaderDao): ReaderStore = ReaderRepository(AuthorApi(sessions), sessions, dao)

    protected open fun createSpeech(): SpeechController = AndroidSpeechController(this, repository, preferences, scope)
}
