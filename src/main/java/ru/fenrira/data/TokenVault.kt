package ru.fenrira.data

import android.content.Context
import ru.fenrira.domain.Session

/**
 * Keeps the session (token, user id, expiry) in the app's private preferences.
 */
class TokenVault(context: Context) : SessionStore {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    override fun read(): Session? {
        val token = preferences.getString("token", null) ?: return null
        return Session(token, preferences.getInt("user", 0), preferences.getString("expires", null).orEmpty())
    }

    override fun write(session: Session) {
        preferences.edit().putString("token", session.token).putInt("user", session.userId)
            .putString("expires", session.expires).commit()
    }

    override fun clear() {
        preferences.edit().clear().commit()
    }
}
