/*
 * Sends requests to the book service's JSON API and turns the replies into domain objects.
 * AuthorApi builds every request in call, which adds the stored session token, posts a JSON body
 * when one is given, and turns failed replies into ReaderException; each public method then parses
 * the returned text with the top-level helpers. parseWork and parseChapter rely on stringOrNull,
 * intOrNull, boolOrNull and objects, which map missing, null, blank or non-positive values to null
 * or an empty list, so partial replies still parse. Some fields, such as ids and chapter text and
 * key, are read strictly and throw when absent.
 */
package ru.fenrira.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.fenrira.domain.AuthResult
import ru.fenrira.domain.Author
import ru.fenrira.domain.BookImage
import ru.fenrira.domain.Chapter
import ru.fenrira.domain.ChapterPayload
import ru.fenrira.domain.ReaderException
import ru.fenrira.domain.ReaderStart
import ru.fenrira.domain.ReadingRules
import ru.fenrira.domain.Work

/**
 * Yields null when the key is missing or JSON null, or when its text form is blank; non-string
 * values come back as text, so 5 gives "5".
 */
fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Treats zero and negative numbers like absence, so a series order of 0 becomes null; values
 * optInt cannot read also become null, since it falls back to 0.
 */
fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key).takeIf { it > 0 }

/**
 * Only a missing or null key gives null; any other value goes through optBoolean, so a value it
 * cannot read comes back false.
 */
fun JSONObject.boolOrNull(key: String): Boolean? =
    if (isNull(key)) null else optBoolean(key)

/**
 * A null array gives an empty list, and elements that are not objects are skipped, so result
 * indices need not match array indices.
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
 * getInt throws when id is missing; every other field falls back to 0, false or an empty string.
 */
fun parseChapter(j: JSONObject) = Chapter(
    id = j.getInt("id"),
    workId = j.optInt("workId"),
    title = j.optString("title"),
    order = j.optInt("sortOrder"),
    draft = j.optBoolean("isDraft"),
    available = j.optBoolean("isAvailable"),
    length = j.optInt("textLength"),
    revision = j.optString("lastModificationTime")
)

fun parseWork(j: JSONObject): Work {
    val authors = buildList {
        // The main author is always added here and is dropped only by the later id > 0 filter, for
        // example when authorId is absent and optInt gives 0.
        add(Author(j.optInt("authorId"), j.optString("authorFIO"), j.optString("authorUserName")))
        // Co-authors are only listed once they have confirmed their participation
        listOf("coAuthor", "secondCoAuthor").forEach { prefix ->
            j.intOrNull("${prefix}Id")?.takeIf { j.optBoolean("${prefix}Confirmed") }?.let { id ->
                add(Author(id, j.optString("${prefix}FIO"), j.optString("${prefix}UserName")))
            }
        }
    }
    // Each present, non-null key becomes a label/value pair in this order; values go through
    // toString, so a boolean shows as true and an array as its JSON text.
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
    // Contest titles are joined with ", " and added only when at least one is non-blank; a
    // translationRights value other than 1 or 2 adds nothing.
    val additionalMetadata = buildList {
        j.optJSONArray("contests").objects().mapNotNull { it.stringOrNull("title") }
            .takeIf(List<String>::isNotEmpty)
            ?.let { add("Конкурсы" to it.joinToString()) }
        j.optJSONObject("litmob")?.stringOrNull("title")
            ?.let { add("Литмоб" to it) }
        when (j.optInt("translationRights")) {
            1 -> add("Права на перевод" to "С официального разрешения автора оригинала")
            2 -> add("Права на перевод" to "Общественное достояние")
        }
    }
    return Work(
        id = j.getInt("id"),
        title = j.optString("title"),
        authors = authors.filter { it.id > 0 },
        cover = j.optString("coverUrl"),
        purchased = j.optBoolean("isPurchased"),
        libraryState = j.optString("inLibraryState", "None"),
        finished = j.optBoolean("isFinished"),
        seriesId = j.intOrNull("seriesId"),
        seriesTitle = j.optString("seriesTitle"),
        seriesOrder = j.intOrNull("seriesOrder"),
        seriesIds = j.optJSONArray("seriesWorkIds")?.let { ids ->
            (0 until ids.length()).map { ids.getInt(it) }
        }.orEmpty(),
        nextWorkId = j.intOrNull("seriesNextWorkId"),
        annotation = j.optString("annotation"),
        notes = j.optString("authorNotes"),
        enableTts = j.boolOrNull("enableTTS"),
        lastChapterId = j.intOrNull("lastChapterId"),
        lastProgress = ReadingRules.fraction(j.optDouble("lastChapterProgress", 0.0)),
        lastRead = j.optString("lastReadTime"),
        added = j.optString("addedToLibraryTime"),
        textLength = j.optInt("textLength"),
        status = j.optString("status"),
        price = if (j.isNull("price")) null else j.optDouble("price"),
        extra = (metadata + additionalMetadata).distinct(),
        raw = j.toString(),
        gallery = j.optJSONArray("galleryImages").objects().mapNotNull { image ->
            val url = image.keys().asSequence()
                .filter { it.contains("url", ignoreCase = true) }
                .mapNotNull { key -> image.stringOrNull(key) }
                .firstOrNull { it.startsWith("https://") } ?: return@mapNotNull null
            BookImage(
                url = url,
                description = image.stringOrNull("description")
                    ?: image.stringOrNull("title") ?: "Иллюстрация"
            )
        },
        trailer = j.stringOrNull("booktrailerVideoUrl")?.takeIf { it.startsWith("https://") },
        linkedWork = j.optJSONObject("linkedWork")?.let { work ->
            work.intOrNull("id")?.to(work.optString("title"))
        }
    )
}

/**
 * Client of the book service's JSON API. Every call but login sends the session token; a reply
 * with a JSON error code becomes ReaderException(code, message), any other failed reply
 * ReaderException("HTTP_<status>", ...). Network failures pass through unchanged.
 */
class AuthorApi(
    private val sessions: SessionStore,
    private val client: OkHttpClient = OkHttpClient(),
) : AuthorGateway {
    /**
     * The default token is read from the session store on each call, while passing null sends no
     * Authorization header. A body makes the request a JSON POST, otherwise it is a GET. The call
     * runs on Dispatchers.IO because execute blocks.
     */
    private suspend fun call(path: String, body: JSONObject? = null, token: String? = sessions.read()?.token): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url("https://api.author.today/v1/$path")
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }
                .build()
            // use closes the response on both the return path and the throw path; an absent body
            // reads as an empty string.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (response.isSuccessful) return@use text
                // A JSON code is used only below status 500: a 401 carrying code X throws
                // ReaderException with code X and the message, or X when there is no message. A
                // 503, or any body that is not JSON, throws HTTP_503 and the like.
                val error = runCatching { JSONObject(text) }.getOrNull()
                val code = error?.stringOrNull("code")?.takeIf { response.code < 500 }
                throw if (code != null) ReaderException(code, error.optString("message", code))
                else ReaderException("HTTP_${response.code}", "Сервер ответил ошибкой ${response.code}")
            }
        }

    /**
     * Sends no token; each field of the result is null when it is missing or blank in the reply.
     */
    override suspend fun login(login: String, password: String, code: String, trusted: String): AuthResult {
        val body = JSONObject().put("login", login).put("password", password).put("code", code).put("trustedCode", trusted)
        val j = JSONObject(call("account/login-by-password", body, token = null))
        return AuthResult(j.stringOrNull("token"), j.stringOrNull("expires"), j.stringOrNull("twoFactorType"), j.stringOrNull("trustedCode"))
    }

    /**
     * Uses the given token instead of the stored session, and returns null when the reply has no
     * positive id.
     */
    override suspend fun currentUser(token: String): Int? = JSONObject(call("account/current-user", token = token)).intOrNull("id")

    /**
     * If two genres share an id, associate keeps the later title.
     */
    override suspend fun genres(): Map<Int, String> =
        JSONArray(call("catalog/genres")).objects().associate { it.getInt("id") to it.optString("title") }

    /**
     * Ids are joined with commas, so [3, 5] requests ids=3,5; an empty list still sends the
     * request, with an empty value.
     */
    override suspend fun metadata(ids: List<Int>): List<Work> =
        JSONArray(call("work/meta-info?ids=${ids.joinToString(",")}")).objects().map(::parseWork)

    override suspend fun libraryPage(page: Int): Pair<List<Work>, Int> {
        val j = JSONObject(call("account/user-library?page=$page"))
        return j.optJSONArray("worksInLibrary").objects().map(::parseWork) to j.optInt("totalCount")
    }

    override suspend fun details(id: Int): Work = parseWork(JSONObject(call("work/$id/details")))

    override suspend fun chapters(id: Int): List<Chapter> = JSONArray(call("work/$id/content")).objects().map(::parseChapter)

    /**
     * Here id, text and key are read strictly, so a missing one throws JSONException.
     */
    override suspend fun payload(work: Int, chapter: Int): ChapterPayload {
        val j = JSONObject(call("work/$work/chapter/$chapter/text"))
        return ChapterPayload(j.getInt("id"), j.getString("text"), j.getString("key"))
    }

    /**
     * chapterId is appended only for a non-null chapter, so work 7 and chapter 42 give
     * work/7/reader-start?chapterId=42; a missing chapterProgress counts as 0.0.
     */
    override suspend fun start(work: Int, chapter: Int?): ReaderStart {
        val j = JSONObject(call("work/$work/reader-start" + (chapter?.let { "?chapterId=$it" } ?: "")))
        return ReaderStart(
            j.intOrNull("chapterId"),
            ReadingRules.fraction(j.optDouble("chapterProgress", 0.0)),
            j.optJSONArray("chapters").objects().map(::parseChapter),
            j.boolOrNull("enableTTS"),
        )
    }

    /**
     * Posts both fractions after ReadingRules.percent converts them; the reply text is discarded,
     * so only a failed status surfaces, as ReaderException.
     */
    override suspend fun updateProgress(work: Int, chapter: Int, chapterFraction: Double, workFraction: Double) {
        call("work/$work/progress", JSONObject().put("chapterId", chapter)
            .put("chapterProgress", ReadingRules.percent(chapterFraction)).put("workProgress", ReadingRules.percent(workFraction)))
    }
}
