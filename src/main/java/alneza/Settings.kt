package alneza

/**
 * Live protocol parameters. Starts at the defaults; only announcements that verify and pass the
 * sanity checks in [apply] may change it.
 */
class Settings(
    var values: Map<String, Any?> = Config.DEFAULTS,
    /** Serial of the last applied announcement. */
    var serial: Int = 0,
) {
    operator fun get(key: String): Any? = values[key]
    /**
     * Throws ClassCastException when the key is missing or not an Int.
     */
    fun int(key: String): Int = values[key] as Int

    @Suppress("UNCHECKED_CAST")
    val pool: List<String>
        get() = values["pool"] as? List<String> ?: emptyList()

    /** The price of a message in drops: `min_drops` for 2 chunks, plus `per_extra_chunk_drops` per extra chunk. */
    fun priceDrops(chunks: Int): Int {
        require(chunks >= Fees.MIN_CHUNKS) { "a message is at least 2 chunks" }
        // For example, with min_drops 10 and per_extra_chunk_drops 2, a 5-chunk message costs 10 +
        // 2 * 3 = 16 drops.
        return int("min_drops") + int("per_extra_chunk_drops") * (chunks - Fees.MIN_CHUNKS)
    }

    /**
     * Verify + sanity-check + apply an announcement as a NEW live state. Defense in depth: a pool
     * under 2 addresses is rejected here, as is a minimum prekey age above the maximum.
     */
    fun apply(blob: UByteArray, publicKey: UByteArray? = null, now: Long): Boolean {
        // Only Announce.Untrusted becomes false; other exceptions reach the caller.
        return try {
            val payload = Announce.verify(blob, publicKey, serial, now)
            val m = Announce.applyToSettings(payload, values)
            // These checks run on the merged map before anything is assigned, so a rejected
            // announcement leaves values and serial unchanged.
            if ((m["pool"] as? List<*> ?: emptyList<Any>()).size < 2) return false
            if ((m["prekey_min_days"] as Int) > (m["prekey_max_days"] as Int)) return false
            values = m
            serial = payload.serial
            true
        } catch (_: Announce.Untrusted) {
            false
        }
    }

    /** Try a batch of announcements by claimed serial, newest first; adopt the first that verifies ([Announce.claimedSerial] only orders the attempts - never trusted). */
    fun adoptNewest(blobs: List<UByteArray>, publicKey: UByteArray? = null, now: Long): Int {
        // A blob whose high claimed serial fails verification just falls through to the next one.
        for (blob in blobs.sortedByDescending { Announce.claimedSerial(it) }) {
            // Stops at the first one applied, so the result is 0 or 1.
            if (apply(blob, publicKey, now)) return 1
        }
        return 0
    }
}
