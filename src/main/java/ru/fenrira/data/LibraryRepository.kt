package ru.fenrira.data

/**
 * Supplies the library as a LibraryResult through one suspending call.
 */
interface LibraryRepository { suspend fun library(): LibraryResult }
