package alneza

import com.ionspin.kotlin.crypto.util.LibsodiumRandom

/** [Random] backed by libsodium's random generator. */
object SecureRandom : Random {
    override fun bytes(size: Int): UByteArray = LibsodiumRandom.buf(size)
    /**
     * Gives a uniform value in [0, bound).
     */
    override fun nextInt(bound: Int): Int = LibsodiumRandom.uniform(bound.toUInt()).toInt()

    override fun nextDouble(): Double {
        // 8 little-endian random bytes, top 53 bits -> [0,1): the classic mantissa construction.
        val bits = bytes(8).foldIndexed(0L) { i, acc, b -> acc or ((b.toLong() and 0xff) shl (i * 8)) }
        // Dropping 11 of the 64 bits leaves 53. The largest result is (2^53 - 1) / 2^53, which
        // stays below 1.
        return (bits ushr 11).toDouble() / (1L shl 53).toDouble()
    }
}
