/*
 * Checks that a reading place reaches the service: the test scrolls chapter 11 to its third block,
 * sends the activity to the background so the place is written and sent, then refreshes the
 * library and expects work 1's progress to equal the sent fraction.
 */
package ru.fenrira

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The short screen lets chapter 11 scroll far enough to reach block 2.
 */
@Config(qualifiers = "h360dp")
class SyncTest : AppTest() {
    @Test fun placeReadReachesTheService() {
        signIn(); book("Северный ветер"); tap("Оглавление"); tap("Глава первая. Рассвет")
        chapter(11); scrollTo(2)
        waitFor { place()?.block == 2 }
        // The app goes to the background: the place is written and sent at once.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { place()?.dirty == false }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val sent = place()!!
        repeat(3) { back() }
        rule.onNodeWithContentDescription("Обновить библиотеку").performClick()
        waitFor { state.library.any { it.id == 1 && it.lastChapterId == 11 && it.lastProgress > 0 } }
        assertEquals(sent.fraction, state.library.first { it.id == 1 }.lastProgress, 1e-6)
    }
}
