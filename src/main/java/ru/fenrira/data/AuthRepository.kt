/*
 * Declares the contract for signing in with credentials and codes, and for signing out.
 */
package ru.fenrira.data

import ru.fenrira.domain.AuthResult

interface AuthRepository {
    suspend fun authenticate(login: String, password: String, code: String, trusted: String): AuthResult
    suspend fun logout()
}
