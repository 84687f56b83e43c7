/*
 * Holds the collected work ids and whether the walk stopped early.
 */
package ru.fenrira.data

data class AuthorCatalogResult(val ids: List<Int>, val incomplete: Boolean)
