/*
 * Turns chapter HTML into an ordered list of text and image blocks and answers lookups over that
 * list: footnote text by id, a block index from a reading fraction, and saving and restoring a
 * reading position. `blocks` sanitises and splits the HTML. `anchors` records SHA-256 hashes of
 * the trimmed text of the blocks around a position. `restoreBlock` matches those hashes against a
 * freshly built list, so both sides must hash through `hash` in the same way.
 */
package ru.fenrira.domain

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

object TextProcessing {
    /**
     * Keeps `id` on every element so `footnote` can still find anchor targets after cleaning.
     */
    private val allowed: Safelist = Safelist.relaxed()
        .addTags("section", "aside", "sup", "sub", "span", "figure", "figcaption")
        .addAttributes(":all", "id")

    /**
     * Elements nested inside any of these tags are dropped from selection. A top-level `img` is
     * still kept, and images inside blocks are collected separately.
     */
    private val blockTags = setOf("p", "h1", "h2", "h3", "h4", "li", "blockquote", "figure", "aside", "table", "pre")

    fun blocks(html: String): List<TextBlock> {
        val clean = Jsoup.clean(html, "https://author.today", allowed)
        val document = Jsoup.parseBodyFragment(clean, "https://author.today")
        val body = document.body()
        // Only top-level blocks; nested ones are already part of their container's text.
        val elements = body.select("p,h1,h2,h3,h4,li,blockquote,figure,img,aside,table,pre")
            .filterNot { element -> element.parents().any { it.tagName() in blockTags } }
        return elements.flatMapIndexed { index, element ->
            val images = if (element.tagName() == "img") listOf(element) else element.select("img").toList()
            val blockText = element.text().trim()
            // The fallback id uses the index among top-level elements, so the third element
            // without an id becomes `block-2`.
            val blockId = element.id().ifBlank { "block-$index" }
            val text = if (blockText.isBlank()) {
                emptyList()
            } else {
                // Works on a clone so that removing images does not change the parsed document
                // that `images` still points into.
                val htmlWithoutImages = element.clone().apply { select("img").remove() }.outerHtml()
                listOf(
                    TextBlock(
                        id = blockId,
                        text = blockText,
                        kind = element.tagName(),
                        html = htmlWithoutImages
                    )
                )
            }
            val imageBlocks = images.mapIndexed { imageIndex, image ->
                TextBlock(
                    id = if (element.tagName() == "img") blockId else "$blockId-image-$imageIndex",
                    text = image.attr("alt").ifBlank { "Иллюстрация" },
                    kind = "img",
                    html = image.outerHtml(),
                    image = image.absUrl("src").takeIf { it.startsWith("https://") }
                )
            }
            text + imageBlocks
        }.ifEmpty {
            val text = body.text()
            if (text.isBlank()) emptyList() else listOf(TextBlock("block-0", text))
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters.
     */
    fun hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun footnote(blocks: List<TextBlock>, id: String): String? {
        if (id.isBlank()) return null
        for (block in blocks) {
            if (block.id == id) return block.text
            val note = Jsoup.parseBodyFragment(block.html).getElementById(id) ?: continue
            // The first block containing the anchor decides the result, even when it is blank.
            return note.text().ifBlank { note.parent()?.text().orEmpty() }.takeIf(String::isNotBlank)
        }
        return null
    }

    /**
     * With lengths 10, 20 and 30 and a fraction of 0.5, the target is 30. The sums 10 and 30 do
     * not exceed it, so the result is index 2. A fraction of 1.0 falls through to the last index,
     * and an empty list gives 0.
     */
    fun blockAtFraction(blocks: List<TextBlock>, fraction: Double): Int {
        val total = blocks.sumOf { it.text.length }
        val target = (total * fraction.coerceIn(0.0, 1.0)).toLong()
        var offset = 0L
        blocks.forEachIndexed { index, block ->
            if (offset + block.text.length > target) return index
            offset += block.text.length
        }
        return blocks.lastIndex.coerceAtLeast(0)
    }

    fun anchors(blocks: List<TextBlock>, index: Int): String {
        val array = JSONArray()
        // At most five anchors are written, and neighbours past either end are skipped.
        for (relative in -2..2) {
            val block = blocks.getOrNull(index + relative) ?: continue
            array.put(JSONObject().put("relative", relative).put("hash", hash(block.text.trim())))
        }
        return array.toString()
    }

    fun restoreBlock(blocks: List<TextBlock>, anchors: String): Int {
        if (anchors.isBlank() || blocks.isEmpty()) return 0
        // Malformed JSON restores to block 0.
        val stored = runCatching { JSONArray(anchors) }.getOrNull() ?: return 0
        val searched = (0 until stored.length()).map { stored.getJSONObject(it) }
        val hashes = blocks.map { hash(it.text.trim()) }
        val candidates = buildSet {
            searched.forEach { anchor ->
                hashes.forEachIndexed { index, current ->
                    if (current == anchor.getString("hash")) {
                        // Maps a match back to the position it was recorded around: a hash found
                        // at index 7 with relative 1 gives candidate 6.
                        add((index - anchor.getInt("relative")).coerceIn(0, blocks.lastIndex))
                    }
                }
            }
        }
        // Score each candidate by how many anchors line up around it; the centre anchor weighs more.
        return candidates.maxByOrNull { candidate ->
            searched.sumOf { anchor ->
                val current = hashes.getOrNull(candidate + anchor.getInt("relative"))
                // If all five anchors match, the score is 3 + 4 × 2 = 11. On a tie, the first
                // candidate inserted wins, and when there are no candidates the result is 0.
                when {
                    current == anchor.getString("hash") && anchor.getInt("relative") == 0 -> 3
                    current == anchor.getString("hash") -> 2
                    else -> 0
                }
            }
        } ?: 0
    }
}
