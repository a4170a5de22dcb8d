package alneza

/** The starting values of [Settings], before any announcement is applied. */
object Config {
    /**
     * No drop box is known here: the pool starts empty, and a caller passes its own or receives
     * one by announcement.
     */
    val DEFAULTS: Map<String, Any?> = mapOf(
        "min_drops" to Fees.MIN_DROPS,
        "per_extra_chunk_drops" to Fees.PER_EXTRA_CHUNK_DROPS,
        "scan_interval_s" to 300,
        "prekey_min_days" to PreKeys.ROTATE_MIN_DAYS,
        "prekey_max_days" to PreKeys.ROTATE_MAX_DAYS,
        "pool" to emptyList<String>(),
    )
}
