package ru.fenrira.domain

/**
 * Turns the service's chapter payload into HTML: each character was XOR-ed with the repeating
 * secret key.reversed() + "@_@" + userId.
 */
class ChapterDecoder {
    fun html(payload: ChapterPayload, userId: Int): String = decode(payload, userId)

    fun decode(payload: ChapterPayload, userId: Int?): String {
        val secret = payload.key.reversed() + "@_@" + (userId?.toString() ?: "")
        val text = payload.text
        return buildString(text.length) {
            for (index in text.indices) append((text[index].code xor secret[index % secret.length].code).toChar())
        }
    }
}
