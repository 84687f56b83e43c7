/*
 * Declares suspending calls that list downloaded works and a work's cached chapters, and remove a
 * download.
 */
package ru.fenrira.data

interface DownloadRepository {
    suspend fun downloadedWorkIds(): Set<Int>
    suspend fun cachedChapters(work: Int): Set<Int>
    suspend fun removeDownload(work: Int)
}
