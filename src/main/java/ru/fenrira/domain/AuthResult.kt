package ru.fenrira.domain

/**
 * token is null while a two-factor code is still required (twoFactorType says which).
 */
data class AuthResult(
    val token: String?,
    val expires: String?,
    val twoFactorType: String?,
    val trustedCode: String?,
)
