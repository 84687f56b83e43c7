package ru.fenrira.data

import ru.fenrira.domain.Work

interface WorkRepository {
    suspend fun work(id: Int, refresh: Boolean = false): Work
}
