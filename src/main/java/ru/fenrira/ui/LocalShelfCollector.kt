/*
 * Rebuilds the library and the downloaded set from each shelf snapshot. Visible local books are
 * loaded one at a time, and any load failure is dropped. Books the current session user has hidden
 * are removed from the existing library. Each remaining work takes its state and collections from
 * the shelf entry that user owns. Freshly loaded local works are placed before that filtered
 * library in a single update.
 */
package ru.fenrira.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.fenrira.data.ShelfBook
import ru.fenrira.data.collectionNames

/**
 * Обрабатывает снимок полки: подгружает локальные книги (source = local)
 * через [ru.fenrira.data.PersonalLibrary.localWork], убирает из библиотеки
 * скрытые пользователем книги и переносит в неё состояние и коллекции с полки.
 */
internal class LocalShelfCollector(
    private val viewModel: ReaderViewModel,
) : FlowCollector<List<ShelfBook>> {

    override suspend fun emit(books: List<ShelfBook>) {
        val locals = books.filter { it.source == "local" && !it.hidden }
        val localWorks = locals.mapNotNull { book ->
            // Книга, которую не удалось загрузить, просто пропускается
            try {
                viewModel.app.personal.localWork(book.routeId)
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation working, because the generic catch below
                // would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                null
            }
        }
        // With no session, this set is empty and nothing is removed.
        val ownHidden = books.filter {
            val session = viewModel.repo.sessions.read()
            session != null && it.owner == session.userId && it.hidden
        }.map { it.routeId }.toSet()
        viewModel.mutable.update { current ->
            val downloaded = current.downloaded.filter { it > 0 }.toSet() + localWorks.map { it.id }
            val library = localWorks + current.library
                .filter { it.id > 0 && it.id !in ownHidden }
                .map { work ->
                    val shelf = books.firstOrNull { book ->
                        val session = viewModel.repo.sessions.read()
                        session != null && book.owner == session.userId && book.routeId == work.id
                    }
                    if (shelf != null) {
                        work.copy(
                            libraryState = shelf.state,
                            collections = collectionNames(shelf.collections),
                        )
                    } else {
                        // A work with no matching owned shelf entry keeps its current state.
                        work
                    }
                }
            current.copy(library = library, downloaded = downloaded)
        }
    }
}
