package alneza

import com.ionspin.kotlin.crypto.hash.Hash
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * App-updater logic: parsing the release manifest, comparing versions and checking the
 * published SHA-256. No network, no clock, no IO: every function takes raw inputs and returns
 * raw outputs.
 */
object Updates {

    /** A parsed release manifest. Field names are the manifest's keys (snake_case). */
    class Info(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val sha256: String,
        val sizeBytes: Long,
        val url: String,
    )

    class NotUnderstood(message: String) : Exception(message)

    /**
     * Parse the manifest. Only [NotUnderstood] escapes for malformed input.
     */
    @Throws(NotUnderstood::class)
    fun parse(text: String): Info {
        val o = try {
            Json.parseToJsonElement(text) as? JsonObject ?: throw NotUnderstood("not a JSON object")
        } catch (e: NotUnderstood) {
            throw e
        } catch (e: Exception) {
            throw NotUnderstood("not JSON at all")
        }
        /**
         * JSON null and non-primitive values read as missing. A number and a quoted string both
         * pass, so 12 and "12" give the same code.
         */
        fun str(k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
        // Only version_code is mandatory; the other fields fall back to defaults.
        val code = str("version_code")?.toIntOrNull() ?: throw NotUnderstood("no version_code")
        return Info(
            versionCode = code,
            versionName = str("version_name") ?: "unknown",
            notes = str("notes") ?: "",
            sha256 = str("sha256") ?: "",
            sizeBytes = str("size_bytes")?.toLongOrNull() ?: 0,
            url = str("url") ?: "",
        )
    }

    /** Strictly greater only: an equal or lower remote version is ignored. */
    fun isNewer(installed: Int, remote: Info): Boolean = remote.versionCode > installed

    /**
     * Does the downloaded file match the published SHA-256? Case-insensitive hex compare; a blank
     * expected hash never matches.
     */
    fun matchesPublishedHash(bytes: ByteArray, expected: String): Boolean {
        // This blocks the empty sha256 that parse falls back to from ever accepting a download.
        if (expected.isBlank()) return false
        // Lowercase hex with two digits per byte, so 0x0a gives "0a" and the whole hash is 64
        // characters.
        val actual = Hash.sha256(bytes.toUByteArray()).joinToString("") { it.toString(16).padStart(2, '0') }
        // Trimming allows surrounding whitespace or a trailing newline in the published hash.
        return actual.equals(expected.trim(), ignoreCase = true)
    }
}
