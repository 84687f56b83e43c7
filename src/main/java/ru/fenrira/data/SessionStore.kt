/*
 * Persists one optional session; read returns null when none is stored.
 */
package ru.fenrira.data

import ru.fenrira.domain.Session

interface SessionStore {
    fun read(): Session?

    fun write(session: Session)

    fun clear()
}
