/*
 * One table-of-contents link: canonical target path, fragment, and title.
 */
package ru.fenrira.domain

internal data class EpubTocEntry(val path: String, val fragment: String, val title: String)
