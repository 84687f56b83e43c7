package ru.fenrira.data

import org.json.JSONArray
import org.json.JSONObject
import ru.fenrira.domain.Author
import ru.fenrira.domain.BookImage
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ReadingRules
import ru.fenrira.domain.Work

/**
 * Missing keys, JSON null and blank strings all come back as null.
 */
fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Zero or negative values, and values that don't parse as numbers, count as absent.
 */
fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key).takeIf { it > 0 }

/**
 * Only a missing key or JSON null gives null; an unparsable value reads as false.
 */
fun JSONObject.boolOrNull(key: String): Boolean? =
    if (isNull(key)) null else optBoolean(key)

/**
 * A null array gives an empty list, and elements that are not objects are skipped.
 */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let(::add)
        }
    }
}

/**
 * getInt throws if "id" is missing; other fields fall back to 0, false or "".
 */
fun parseChapter(j: JSONObject) = Chapter(
    id = j.getInt("id"),
    workId = j.optInt("workId"),
    title = j.optString("title"),
    sortOrder = j.optInt("sortOrder"),
    isDraft = j.optBoolean("isDraft"),
    isAvailable = j.optBoolean("isAvailable"),
    textLength = j.optInt("textLength"),
    lastModificationTime = j.optString("lastModificationTime")
)

fun parseWork(j: JSONObject): Work {
    val authors = buildList {
        // A missing authorId gives id 0, and such authors are filtered out below.
        add(Author(j.optInt("authorId"), j.optString("authorFIO"), j.optString("authorUserName")))
        // Co-authors are only listed once they have confirmed their participation
        listOf("coAuthor", "secondCoAuthor").forEach { prefix ->
            j.intOrNull("${prefix}Id")?.takeIf { j.optBoolean("${prefix}Confirmed") }?.let { id ->
                add(Author(id, j.optString("${prefix}FIO"), j.optString("${prefix}UserName")))
            }
        }
    }
    // Absent or null keys are skipped, and values are kept as their JSON text. A repeated key
    // gives the same pair twice, and distinct() collapses them.
    val metadata = listOf(
        "workForm" to "Форма",
        "originalAuthor" to "Автор оригинала",
        "translator" to "Переводчик",
        "lastUpdateTime" to "Обновлено",
        "finishTime" to "Завершено",
        "likeCount" to "Нравится",
        "commentCount" to "Комментарии",
        "reviewCount" to "Рецензии",
        "rewardCount" to "Награды",
        "tags" to "Теги",
        "adultOnly" to "18+",
        "usingNeuralNetworks" to "Использование нейросетей",
        "warningAboutDrugs" to "Упоминания запрещённых веществ",
        "afterword" to "Послесловие",
        "discount" to "Скидка, %",
        "purchaseTime" to "Дата покупки",
        "originalAuthor" to "Автор оригинала",
        "isExclusive" to "Эксклюзив",
        "translationOriginalInfo" to "Об оригинале",
        "aTRecommendation" to "Author.Today рекомендует",
        "promoFragment" to "Промофрагмент",
        "freeChapterCount" to "Бесплатных глав",
        "seriesWorkNumber" to "Номер книги в цикле",
        "seriesPurchaseDiscount" to "Скидка при покупке цикла, %",
        "reciter" to "Чтец",
        "format" to "Формат",
        "collectionCount" to "В подборках"
    ).mapNotNull { (key, label) -> if (j.isNull(key)) null else label to j.get(key).toString() }
    // Contests are added only when at least one has a non-blank title.
    val additionalMetadata = buildList {
        j.optJSONArray("contests").objects().mapNotNull { it.stringOrNull("title") }
            .takeIf(List<String>::isNotEmpty)
            ?.let { add("Конкурсы" to it.joinToString()) }
        j.optJSONObject("litmob")?.stringOrNull("title")
            ?.let { add("Литмоб" to it) }
        // A missing value reads as 0, so only 1 and 2 add a row.
        when (j.optInt("translationRights")) {
            1 -> add("Права на перевод" to "С официального разрешения автора оригинала")
            2 -> add("Права на перевод" to "Общественное достояние")
        }
    }
    // Only "id" is required here; a missing id throws instead of giving a partial Work.
    return Work(
        id = j.getInt("id"),
        title = j.optString("title"),
        authors = authors.filter { it.id > 0 },
        coverUrl = j.optString("coverUrl"),
        isPurchased = j.optBoolean("isPurchased"),
        inLibraryState = j.optString("inLibraryState", "None"),
        isFinished = j.optBoolean("isFinished"),
        seriesId = j.intOrNull("seriesId"),
        seriesTitle = j.optString("seriesTitle"),
        seriesOrder = j.intOrNull("seriesOrder"),
        seriesWorkIds = j.optJSONArray("seriesWorkIds")?.let { ids ->
            (0 until ids.length()).map { ids.getInt(it) }
        }.orEmpty(),
        seriesNextWorkId = j.intOrNull("seriesNextWorkId"),
        annotation = j.optString("annotation"),
        authorNotes = j.optString("authorNotes"),
        enableTTS = j.boolOrNull("enableTTS"),
        lastChapterId = j.intOrNull("lastChapterId"),
        lastChapterProgress = ReadingRules.fraction(j.optDouble("lastChapterProgress", 0.0)),
        lastReadTime = j.optString("lastReadTime"),
        addedToLibraryTime = j.optString("addedToLibraryTime"),
        textLength = j.optInt("textLength"),
        status = j.optString("status"),
        price = if (j.isNull("price")) null else j.optDouble("price"),
        metadata = (metadata + additionalMetadata).distinct(),
        details = j.toString(),
        galleryImages = j.optJSONArray("galleryImages").objects().mapNotNull { image ->
            val url = image.keys().asSequence()
                .filter { it.contains("url", ignoreCase = true) }
                .mapNotNull { key -> image.stringOrNull(key) }
                .firstOrNull { it.startsWith("https://") } ?: return@mapNotNull null
            // Images with no https value under a key containing "url" are dropped above. The
            // description falls back to the title, then to a fixed label.
            BookImage(
                url = url,
                description = image.stringOrNull("description")
                    ?: image.stringOrNull("title") ?: "Иллюстрация"
            )
        },
        trailerUrl = j.stringOrNull("booktrailerVideoUrl")?.takeIf { it.startsWith("https://") },
        linkedWork = j.optJSONObject("linkedWork")?.let { work ->
            work.intOrNull("id")?.to(work.optString("title"))
        }
    )
}
