/*
 * Every lookup rebuilds the published list, so next, previous and workFraction share one ordering
 * and skip drafts. No state is kept between calls.
 */
package ru.fenrira.domain

/**
 * Pure, Android-free reading logic: previous/next navigation over published
 * chapters and progress math. Fractions are in [0,1], percents in 0..100.
 */
object ReadingRules {
    /**
     * Ties on order fall back to id, which keeps the sequence stable for navigation.
     */
    fun published(chapters: List<Chapter>): List<Chapter> =
        chapters.filterNot { it.draft }.sortedWith(compareBy({ it.order }, { it.id }))

    fun next(chapters: List<Chapter>, current: Int): Chapter? {
        val list = published(chapters)
        val index = list.indexOfFirst { it.id == current }
        return if (index >= 0) list.getOrNull(index + 1) else null
    }

    fun previous(chapters: List<Chapter>, current: Int): Chapter? {
        val list = published(chapters)
        val index = list.indexOfFirst { it.id == current }
        // Both the first chapter (index 0) and an unknown id (-1) yield null.
        return if (index > 0) list[index - 1] else null
    }

    fun fraction(percent: Double): Double = (percent / 100.0).coerceIn(0.0, 1.0)

    fun percent(fraction: Double): Double = fraction.coerceIn(0.0, 1.0) * 100.0

    fun workFraction(chapters: List<Chapter>, chapterId: Int, chapterFraction: Double): Double {
        val list = published(chapters)
        val index = list.indexOfFirst { it.id == chapterId }
        if (index < 0) return 0.0
        // Negative lengths count as zero, so they never shrink the total.
        val total = list.sumOf { it.length.coerceAtLeast(0).toLong() }
        if (total == 0L) return 0.0
        val before = list.take(index).sumOf { it.length.coerceAtLeast(0).toLong() }
        val chapterLength = list[index].length.coerceAtLeast(0).toLong()
        // Example: lengths 100 and 300, with the current chapter second at 0.5, give (100 + 150) /
        // 400 = 0.625.
        return ((before + chapterLength * chapterFraction.coerceIn(0.0, 1.0)) / total)
            .coerceIn(0.0, 1.0)
    }
}
