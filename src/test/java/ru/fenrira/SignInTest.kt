/*
 * Checks sign-in with a confirmation code: an account that asks for one, a switch to another
 * account that fails on its password, and a return that succeeds with the code. The final checks
 * tie the stored session to user 102 and the library to works 1 and 2.
 */
package ru.fenrira

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun twoFactorCodeAfterAnotherAccountWasTried() {
        signIn("guarded", "guarded-pass")
        waitFor { shown("Код подтверждения") }
        // "Другой аккаунт" forgets the held login: the next one is checked as typed (a wrong password here).
        tap("Другой аккаунт")
        assertFalse(shown("Код подтверждения"))
        signIn("reader", "wrong-pass")
        waitFor { state.error != null }
        assertFalse(state.signedIn || shown("Код подтверждения"))
        signIn("guarded", "guarded-pass")
        waitFor { shown("Код подтверждения") }
        type("Код подтверждения", "424242"); tap("Войти")
        waitFor { state.signedIn && shown("Южный ветер") }
        assertEquals(102, app.vault.read()?.userId)
        assertTrue(shown("Отключить Author.Today") && !shown("Вход в Author.Today"))
        assertEquals(setOf(1, 2), state.library.map { it.id }.toSet())
    }
}
