package alneza

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Deterministic JSON for signed and shared data: keys sorted at every level, no whitespace.
 * Decoding gives plain values: whole numbers as Int (Long when too large), strings, booleans,
 * null, lists and maps.
 */
object CanonicalJson {
    fun encode(value: Map<String, Any?>): String = element(value).toString()

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::element))
        is Map<*, *> -> JsonObject(v.entries.sortedBy { it.key as String }.associate { (k, e) -> k as String to element(e) })
        else -> throw IllegalArgumentException("${v::class.simpleName} has no JSON form")
    }

    @Suppress("UNCHECKED_CAST")
    fun decodeObject(text: String): Map<String, Any?> =
        value(Json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("not a JSON object")) as Map<String, Any?>

    private fun value(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValues { value(it.value) }
        is JsonArray -> e.map(::value)
        is JsonPrimitive -> when {
            e.isString -> e.content
            else -> e.booleanOrNull ?: e.content.toIntOrNull() ?: e.content.toLongOrNull() ?: e.content.toDouble()
        }
    }
}
