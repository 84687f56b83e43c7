package ru.fenrira.data

/**
 * One store exposing every repository plus session and DAO access.
 */
interface ReaderStore :
    AuthRepository,
    LibraryRepository,
    WorkRepository,
    AuthorRepository,
    SeriesRepository,
    ChapterRepository,
    ProgressRepository,
    DownloadRepository {
    val sessions: SessionStore
    val dao: ReaderDao

    /** Active account. */
    fun user(): Int

    /** Account owning the given work; defaults to the active account. */
    fun owner(work: Int): Int = user()
}
