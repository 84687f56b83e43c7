package ru.fenrira.domain

data class BookImage(val url: String, val description: String)
