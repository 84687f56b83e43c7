/*
 * Routes every reader call by the sign of the work id: negative ids are served by the personal
 * library, and all other ids go to the remote store. Works that come back from the remote store
 * are passed through registerAt under the remote user before they are returned. Remote library,
 * sync and download listing run only when a session is stored. Login, series, author,
 * removeDownload, logout, dao and sessions go straight to the remote store.
 */
package ru.fenrira.data

import ru.fenrira.domain.Author
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReaderContent
import ru.fenrira.domain.Work

// Negative work ids belong to the personal library; everything else goes to the remote store.
class PersonalReaderStore(
    private val remote: ReaderStore,
    val personal: PersonalLibrary,
) : ReaderStore {
    /**
     * Personal works report owner 0 rather than a remote user.
     */
    override fun owner(workId: Int) = if (workId < 0) 0 else remote.user()

    override suspend fun library(): LibraryResult {
        // Keeps only visible shelf entries whose source is "local" and rebuilds each one from its
        // routeId.
        val local = personal.dao.shelfSnapshot().filter { it.source == "local" && !it.hidden }.map { personal.localWork(it.routeId) }
        // Without a session the result holds local works only, with the cached flag false.
        if (remote.sessions.read() == null) return LibraryResult(local, false)
        val result = remote.library()
        val remoteWorks = result.works.map { personal.registerAt(it, remote.user()) }
        // The shelf is read after registration, so the hidden set covers entries that registerAt
        // just wrote for this user.
        val hidden = personal.dao.shelfSnapshot().filter { it.owner == remote.user() && it.hidden }.map { it.routeId }.toSet()
        return LibraryResult(local + remoteWorks.filterNot { it.id in hidden }, result.cached)
    }

    override suspend fun work(id: Int, refresh: Boolean) = if (id < 0) personal.localWork(id) else personal.registerAt(remote.work(id, refresh), remote.user())
    override suspend fun chapters(id: Int) = if (id < 0) personal.chapters(id) else remote.chapters(id)
    override suspend fun html(workId: Int, chapter: Chapter, force: Boolean) = if (workId < 0) personal.html(workId, chapter.id) else remote.html(workId, chapter, force)
    override suspend fun open(workId: Int, chapterId: Int?) = if (workId < 0) personal.open(workId, chapterId) else remote.open(workId, chapterId).let { it.copy(work = personal.registerAt(it.work, remote.user())) }

    override suspend fun saveRead(content: ReaderContent, block: Int, completed: Boolean) {
        if (content.work.id < 0) personal.saveRead(content, block, completed) else remote.saveRead(content, block, completed)
    }

    override suspend fun sync() { if (remote.sessions.read() != null) remote.sync() }
    /**
     * A personal work keeps all its chapters locally, so every chapter id counts as cached.
     */
    override suspend fun cachedChapters(workId: Int) = if (workId < 0) personal.chapters(workId).map { it.id }.toSet() else remote.cachedChapters(workId)
    override suspend fun downloadedWorkIds(): Set<Int> {
        // Hidden local entries are included here, unlike in library().
        val owned = personal.dao.shelfSnapshot().filter { it.source == "local" }.map { it.routeId }.toSet()
        return owned + if (remote.sessions.read() == null) emptySet() else remote.downloadedWorkIds()
    }

    override suspend fun authenticate(login: String, password: String, code: String, trusted: String) = remote.authenticate(login, password, code, trusted)
    override suspend fun series(source: Work) = remote.series(source)
    override suspend fun author(author: Author) = remote.author(author)
    override suspend fun removeDownload(workId: Int) = remote.removeDownload(workId)
    override suspend fun logout() = remote.logout()
    override fun user() = remote.user()
    override val dao get() = remote.dao
    override val sessions get() = remote.sessions
}
