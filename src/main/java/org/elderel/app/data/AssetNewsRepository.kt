package org.elderel.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only RU gets Russian text; every other language falls back to English.
 */
fun allCategoriesOption(language: FeedLanguage): NewsCategory = NewsCategory(
    id = "20000000-0000-0000-0000-000000000000",
    name = if (language == FeedLanguage.RU) "Все\nподряд" else "All\ncategories",
    description = if (language == FeedLanguage.RU) {
        "Новости всех категорий из ваших подписок в одной ленте."
    } else {
        "News from all your followed categories in one feed."
    },
    iconAsset = "images/category_all.png",
    iconAspectRatio = 0.8938053f,
    imageLayout = CategoryImageLayout(
        101f,
        113f,
        -4.333333f,
        -60f
    ),
    cornerLabel = if (language == FeedLanguage.RU) "Все" else "All"
)

/**
 * Throws if any element is not a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { index -> getJSONObject(index) }

/**
 * A missing key, JSON null or non-string value all throw rather than coerce.
 */
fun JSONObject.stringValue(key: String): String = get(key) as? String ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)

/**
 * isNull is also true for a missing key, so absence yields null.
 */
fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else stringValue(key)

// Accepts only finite whole numbers that fit into an Int.
fun JSONObject.intValue(key: String): Int {
    val number = get(key) as? Number ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    val value = number.toDouble()
    if (!value.isFinite() || value < Int.MIN_VALUE || value > Int.MAX_VALUE || value != value.toInt().toDouble()) {
        throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    }
    return value.toInt()
}

/**
 * Unlike intValue, fractional values are kept as they are.
 */
fun JSONObject.numberValue(key: String): Double = (get(key) as? Number)?.toDouble()
    ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)

fun JSONObject.toImageLayout(): CategoryImageLayout = CategoryImageLayout(
    numberValue("width").toFloat(),
    numberValue("height").toFloat(),
    numberValue("right").toFloat(),
    numberValue("bottom").toFloat()
)

fun JSONObject.categoryGroup(): CategoryGroup? {
    // A missing or null "group" means no group, not an error.
    if (isNull("group")) return null
    val group = getJSONObject("group")
    return CategoryGroup(
        uuid = uuid(group, "uuid"),
        name = group.stringValue("name"),
        position = group.intValue("position")
    )
}
