/*
 * Tests ReadingRules on chapters that differ only in id, order, length and draft flag: navigation
 * over the published list, and progress within a chapter and across the whole work.
 */
package ru.fenrira.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReadingRulesTest {
    private fun chapter(id: Int, order: Int, length: Int = 100, draft: Boolean = false) =
        Chapter(id, 1, "", order, draft, true, length, "")

    @Test fun navigationSkipsDraftsAndBreaksOrderTiesById() {
        val list = listOf(chapter(3, 2), chapter(2, 1), chapter(1, 1), chapter(4, 3, draft = true), chapter(5, 4))
        // Chapters sort by order and then by id, so ids 1 and 2, both at order 1, come out as 1,
        // 2, and draft 4 is dropped.
        assertEquals(listOf(1, 2, 3, 5), ReadingRules.published(list).map { it.id })
        assertEquals(2, ReadingRules.next(list, 1)?.id)
        assertEquals(5, ReadingRules.next(list, 3)?.id)
        assertNull(ReadingRules.next(list, 5))
        assertNull(ReadingRules.next(list, 4))
        assertEquals(3, ReadingRules.previous(list, 5)?.id)
        assertNull(ReadingRules.previous(list, 1))
    }

    @Test fun progressIsClampedAndWeightedByPublishedLengths() {
        assertEquals(0.5, ReadingRules.fraction(50.0), 0.0)
        assertEquals(1.0, ReadingRules.fraction(150.0), 0.0)
        assertEquals(0.0, ReadingRules.fraction(-5.0), 0.0)
        assertEquals(100.0, ReadingRules.percent(2.0), 0.0)
        val list = listOf(chapter(1, 1, 100), chapter(2, 2, 300), chapter(3, 3, -50), chapter(9, 0, 1000, draft = true))
        // Drafts are left out and negative lengths count as zero, so the published total is 400.
        // Chapter 2 starts after 100 and adds half of 300: (100+150)/400 = 0.625. A fraction of -1
        // clamps to 0, giving 100/400.
        assertEquals(0.625, ReadingRules.workFraction(list, 2, 0.5), 1e-9)
        assertEquals(0.25, ReadingRules.workFraction(list, 2, -1.0), 1e-9)
        assertEquals(1.0, ReadingRules.workFraction(list, 3, 0.5), 1e-9)
        assertEquals(0.0, ReadingRules.workFraction(list, 9, 0.5), 0.0)
        assertEquals(0.0, ReadingRules.workFraction(listOf(chapter(1, 1, 0)), 1, 1.0), 0.0)
        val huge = listOf(chapter(1, 1, Int.MAX_VALUE), chapter(2, 2, Int.MAX_VALUE))
        // The two lengths add up past the Int range, and the expected 0.75 shows that the total
        // does not wrap.
        assertEquals(0.75, ReadingRules.workFraction(huge, 2, 0.5), 1e-9)
    }
}
