/*
 * Holds one book's catalogue, series, library, purchase and reading-progress details as an
 * immutable value; every field except id and title has a default, so partial records can be built.
 */
package ru.fenrira.domain

/**
 * As a data class it gets equals, hashCode and copy over all these fields; nullable fields such as
 * seriesId, price and nextWorkId mean absent, while strings default to empty except libraryState
 * and source.
 */
data class Work(
  val id: Int,
  val title: String,
  val authors: List<Author> = emptyList(),
  val cover: String = "",
  val purchased: Boolean = false,
  val libraryState: String = "None",
  val finished: Boolean = false,
  val seriesId: Int? = null,
  val seriesTitle: String = "",
  val seriesOrder: Int? = null,
  val seriesIds: List<Int> = emptyList(),
  val nextWorkId: Int? = null,
  val annotation: String = "",
  val notes: String = "",
  val enableTts: Boolean? = null,
  val lastChapterId: Int? = null,
  val lastProgress: Double = 0.0,
  val lastRead: String = "",
  val added: String = "",
  val textLength: Int = 0,
  val status: String = "",
  val price: Double? = null,
  /** Label/value rows for the book's info sheet. */
  val extra: List<Pair<String, String>> = emptyList(),
  val raw: String = "",
  val genreNames: List<String> = emptyList(),
  val gallery: List<BookImage> = emptyList(),
  val trailer: String? = null,
  /** Linked work as (id, caption); null when there is none. */
  val linkedWork: Pair<Int, String>? = null,
  val bookUuid: String = "",
  val source: String = "at",
  val format: String = "",
  val collections: List<String> = emptyList()
)
