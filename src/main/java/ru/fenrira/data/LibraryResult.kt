/*
 * Pairs the list of works with a boolean cached flag.
 */
package ru.fenrira.data

import ru.fenrira.domain.Work

data class LibraryResult(val works: List<Work>, val cached: Boolean)
