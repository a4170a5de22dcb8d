package alneza

import org.bouncycastle.crypto.digests.RIPEMD160Digest

/** RIPEMD-160, which the address derivation needs and libsodium lacks. */
object Ripemd160 {
    fun hash(data: UByteArray): UByteArray {
        val digest = RIPEMD160Digest()
        digest.update(data.toByteArray(), 0, data.size)
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return out.toUByteArray()
    }
}
