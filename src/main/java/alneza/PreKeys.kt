package alneza

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import com.ionspin.kotlin.crypto.signature.Signature

/** Signed prekeys and their rotation.
 *  Signed prekeys rotate at a uniform 5–10 day interval, so the gap itself is unfingerprintable.
 *  Rotation retains each superseded prekey for a 24h grace so messages encrypted to it still
 *  decrypt; prekeys expire after 20 days by default. */
object PreKeys {
    const val VERSION = 1
    const val MEMO_TYPE = "xp1"
    const val LIFETIME_S = 20 * 86400L         // a prekey is unusable after 20 days
    const val GRACE_S = 24 * 3600L             // superseded prekeys stay decryptable this long
    const val ROTATE_MIN_DAYS = 5
    const val ROTATE_MAX_DAYS = 10

    // bundle: version(1) ‖ issued(8) ‖ expires(8) ‖ prekey(32) ‖ identity ed pub(32) ‖ Ed25519 sig(64)
    const val HDR_LEN = 1 + 8 + 8 + 32 + 32
    const val SIG_LEN = 64
    const val BUNDLE_LEN = HDR_LEN + SIG_LEN

    class PreKey(val `public`: UByteArray, val `private`: UByteArray, val issued: Long, val expires: Long) {
        /** The 8-byte id = first 8 bytes of the public key. */
        val id: UByteArray get() = `public`.copyOfRange(0, 8)
    }

    class BadPreKey(message: String) : Exception(message)

    class Info(val prekey: UByteArray, val identity: UByteArray, val issued: Long, val expires: Long) {
        val id: UByteArray get() = prekey.copyOfRange(0, 8)
    }

    /** A fresh signed-prekey pair, and its signed public bundle. */
    fun generate(identity: Crypto.Identity, now: Long, lifetimeS: Long = LIFETIME_S,
                 random: Random = SecureRandom): Pair<PreKey, UByteArray> {
        val priv = random.bytes(Crypto.KEY_LEN)
        val pub = ScalarMultiplication.scalarMultiplicationBase(priv)
        val pk = PreKey(pub, priv, now, now + lifetimeS)
        return pk to signBundle(identity, pub, now, now + lifetimeS)
    }

    internal fun signBundle(identity: Crypto.Identity, prekeyPublic: UByteArray, issued: Long, expires: Long): UByteArray {
        val hdr = ubyteArrayOf(VERSION.toUByte()) + be64(issued) + be64(expires) +
                prekeyPublic + identity.ed25519Public
        val sig = Signature.detached(hdr, identity.signingSecret)
        return hdr + sig
    }

    /** Parse + verify a bundle. Returns the usable prekey, or throws. A prekey is invalid if its
     *  signature doesn't match its identity key, it's expired, or dated absurdly in the future. */
    fun verifyBundle(blob: UByteArray, expectIdentity: UByteArray? = null, now: Long): Info {
        if (blob.size != BUNDLE_LEN) throw BadPreKey("wrong length for a prekey bundle")
        val hdr = blob.copyOfRange(0, HDR_LEN)
        val sig = blob.copyOfRange(HDR_LEN, BUNDLE_LEN)
        if (hdr[0].toInt() != VERSION) throw BadPreKey("prekey version ${hdr[0]} not understood")
        val issued = readBe64(hdr, 1)
        val expires = readBe64(hdr, 9)
        val prekey = hdr.copyOfRange(17, 49)
        val identity = hdr.copyOfRange(49, 81)
        try {
            Signature.verifyDetached(sig, hdr, identity)
        } catch (e: Exception) {
            throw BadPreKey("prekey signature does not match its identity key")
        }
        if (expectIdentity != null) {
            // accept the 33-byte identity label or the raw 32
            val expected = if (expectIdentity.size == Crypto.MESSAGE_KEY_LEN) expectIdentity.copyOfRange(1, Crypto.MESSAGE_KEY_LEN) else expectIdentity
            if (!identity.contentEquals(expected)) throw BadPreKey("prekey belongs to a different identity")
        }
        if (now >= expires) throw BadPreKey("prekey expired")
        if (issued - now > 3600) throw BadPreKey("prekey is dated in the future")
        return Info(prekey, identity, issued, expires)
    }

    /** The next prekey rotation instant: min + uniform(max-min) days, so the interval is unfingerprintable. */
    fun nextRotationAt(now: Long, random: Random = SecureRandom): Long {
        val span = (ROTATE_MAX_DAYS - ROTATE_MIN_DAYS) * 86400
        return now + ROTATE_MIN_DAYS * 86400L + random.nextInt(span + 1).toLong()
    }

    /** Tracks which of my prekey private keys are still decryptable (current + superseded within grace). */
    class Ring {
        // id-hex → prekey
        val keys = linkedMapOf<String, PreKey>()
        var rotateAt: Long = 0

        /** Mint a fresh prekey, keep the old ones for grace, schedule the next rotation. Returns the
         *  new prekey and its signed bundle. */
        fun rotate(identity: Crypto.Identity, now: Long, random: Random = SecureRandom): Pair<PreKey, UByteArray> {
            val (pk, bundle) = generate(identity, now, random = random)
            keys[hexOf(pk.id)] = pk
            rotateAt = nextRotationAt(now, random)
            prune(now)
            return pk to bundle
        }

        fun due(now: Long) = now >= rotateAt

        /** The private key for a given prekey id, if still held and not past grace. */
        fun privateFor(prekeyId: UByteArray, now: Long): UByteArray? {
            prune(now)
            return keys[hexOf(prekeyId)]?.`private`
        }

        /** Drop prekeys past expiry + grace. */
        fun prune(now: Long): Int {
            val gone = keys.filterValues { now > it.expires + GRACE_S }.keys.toList()
            gone.forEach { keys.remove(it) }
            return gone.size
        }
    }

    private fun hexOf(b: UByteArray) = b.joinToString("") { it.toString(16).padStart(2, '0') }
    internal fun be64(v: Long): UByteArray = UByteArray(8) { ((v shr (8 * (7 - it))) and 0xFF).toUByte() }
    internal fun readBe64(b: UByteArray, at: Int): Long {
        var r = 0L
        for (i in 0 until 8) r = (r shl 8) or b[at + i].toLong()
        return r
    }
}
