package org.elderel.app.data

import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.UUID

import org.json.JSONObject

fun canonicalUuid(value: String): String {
    // UUID.fromString also accepts short groups such as "1-1-1-1-1", so only 36-character input is
    // tried.
    if (value.length != 36) throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    val canonical = try {
        UUID.fromString(value).toString()
    } catch (e: IllegalArgumentException) {
        throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    }
    // The round trip rejects 36-character strings not in 8-4-4-4-12 form; the returned value is
    // always lowercase.
    return canonical.takeIf { it.equals(value, ignoreCase = true) }
        ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
}

fun JSONObject.uuid(key: String): String = canonicalUuid(stringValue(key))

internal fun JSONObject.optionalLimit(key: String): Int? {
    // A JSON null gives no limit, while a negative value is an invalid response.
    if (isNull(key)) return null
    val value = intValue(key)
    return value.takeIf { it >= 0 } ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
}

internal fun JSONObject.layout(key: String, fallback: CategoryImageLayout): CategoryImageLayout {
    // org.json isNull is also true for an absent key, so a missing layout uses the fallback.
    if (isNull(key)) return fallback
    val value = getJSONObject(key).toImageLayout()
    // Only finite values with a positive size are usable.
    return value.takeIf { candidate ->
        listOf(candidate.width, candidate.height, candidate.right, candidate.bottom)
            .all { it.isFinite() } && candidate.width > 0f && candidate.height > 0f
    } ?: fallback
}

internal fun JSONObject.toArticle(language: FeedLanguage): Article? {
    val uuid = uuid("uuid")
    val type = stringValue("type")
    // The uuid is read first, so a bad id fails the whole page while unpublished items are just
    // skipped.
    if (stringValue("status") != "published") return null
    val publishedAt = nullableString("publishedAt")
        ?.let {
            try {
                Instant.parse(it)
            } catch (e: DateTimeParseException) {
                null
            }
        }
        ?: return null
    // Only "note" items keep a title and body, and both must be non-blank; other kinds get empty
    // strings.
    val title = if (type == "note") nullableString("title").orEmpty() else ""
    val body = if (type == "note") nullableString("body").orEmpty() else ""
    if (type == "note" && (title.isBlank() || body.isBlank())) return null
    return Article(
        id = uuid,
        authorId = uuid("authorUUID"),
        categoryId = uuid("categoryUUID"),
        title = title,
        body = body,
        publishedAt = publishedAt,
        language = language,
        type = type,
    )
}
