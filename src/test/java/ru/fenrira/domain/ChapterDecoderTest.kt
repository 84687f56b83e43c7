/*
 * Checks that ChapterDecoder undoes a repeating-key XOR whose key comes from the payload's key and
 * the reader's id, so decoding with any other reader id gives different text.
 */
package ru.fenrira.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ChapterDecoderTest {
    /** The service's side of the contract: XOR with the repeating key.reversed() + "@_@" + userId. */
    private fun encode(html: String, key: String, userId: Int): String {
        val secret = key.reversed() + "@_@" + userId
        // Each char is XORed with the secret char at index mod secret length, so the secret
        // repeats over HTML longer than itself.
        return String(CharArray(html.length) { (html[it].code xor secret[it % secret.length].code).toChar() })
    }

    @Test fun decodesWithTheReversedKeyAndTheReadersId() {
        val html = "<p>Глава первая. " + "Текст главы. ".repeat(10) + "</p>"
        val payload = ChapterPayload(11, encode(html, "a1B2-ключ", 101), "a1B2-ключ")
        assertEquals(html, ChapterDecoder().html(payload, 101))
        assertNotEquals(html, ChapterDecoder().html(payload, 102))
    }
}
