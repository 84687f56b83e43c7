/*
 * Holds one parsed listing page: its work ids and linked page numbers.
 */
package ru.fenrira.data

data class AuthorPage(val ids: List<Int>, val pages: Set<Int>)
