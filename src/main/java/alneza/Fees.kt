package alneza

/**
 * The fee model: what a message of a given number of chunks costs in
 * drops, and how to spread it across several Payments.
 */
object Fees {
    const val MIN_DROPS = 500
    const val PER_EXTRA_CHUNK_DROPS = 2_333
    const val MIN_CHUNKS = 2
    const val MIN_PER_PAYMENT_DROPS = 1

    /** 72% 2-chunk, 11% 3, 6%, 4%, 3%, 2%, 2% — heavy on short messages. */
    val CHUNK_WEIGHTS = doubleArrayOf(0.72, 0.11, 0.06, 0.04, 0.03, 0.02, 0.02)

    /**
     * Drops to charge for a message of [chunks] chunks (client-
     * estimatable without a chain round-trip): 2 -> 500, 3 -> 2,833,
     * 4 -> 5,166, 5 -> 7,499, 6 -> 9,832.
     */
    fun priceDrops(chunks: Int): Int {
        require(chunks >= MIN_CHUNKS) { "a message is at least $MIN_CHUNKS chunks" }
        return MIN_DROPS + (chunks - MIN_CHUNKS) * PER_EXTRA_CHUNK_DROPS
    }

    /**
     * Split [total] drops into [parts] random shares summing exactly to
     * it, each >= [MIN_PER_PAYMENT_DROPS]. Shares are normalized uniform
     * draws, so the Payments don't look alike.
     */
    fun split(total: Int, parts: Int, random: Random = SecureRandom): IntArray {
        require(parts >= 1) { "need at least one payment" }
        require(total >= parts * MIN_PER_PAYMENT_DROPS) { "total too small to give every payment a share" }
        val spare = total - parts * MIN_PER_PAYMENT_DROPS
        val w = DoubleArray(parts) { random.nextDouble() + 0.05 } // the floor keeps shares non-degenerate
        val sw = w.sum()
        // toInt floors each share, so the sum never exceeds total and falls short by less than
        // parts.
        val drops = IntArray(parts) { MIN_PER_PAYMENT_DROPS + (spare * w[it] / sw).toInt() }
        // flooring leaves a small remainder; keep it exact by handing it to a random share
        val i = random.nextInt(parts)
        // The shortfall goes to one random share. For example, 500 over 3 leaves 497 spare; if
        // floored shares sum to 498, one share gains 2.
        drops[i] += total - drops.sum()
        return drops
    }

    /** Draw a decoy chunk-count from the [CHUNK_WEIGHTS] histogram. */
    fun decoyChunkCount(random: Random = SecureRandom): Int {
        val total = CHUNK_WEIGHTS.sum()
        // r lies in [0, total), and the cumulative walk picks the first bucket whose running sum
        // reaches r. Index 0 means 2 chunks.
        val r = random.nextDouble() * total
        var acc = 0.0 // cumulative walk across the weight buckets
        for ((i, w) in CHUNK_WEIGHTS.withIndex()) {
            acc += w
            if (r <= acc) return i + MIN_CHUNKS
        }
        // This is reached only if floating-point rounding leaves acc just below r. It returns the
        // last bucket, 8 chunks.
        return CHUNK_WEIGHTS.size + MIN_CHUNKS - 1
    }

    /** Total drops + how to split them, for a [chunks]-chunk message over [parts] Payments. */
    fun quote(chunks: Int, parts: Int = chunks, random: Random = SecureRandom): Pair<Int, IntArray> {
        // parts defaults to chunks, one Payment per chunk. A 2-chunk message is 500 drops split
        // across 2 Payments.
        val total = priceDrops(chunks)
        return total to split(total, parts, random)
    }
}
