package alneza

import com.ionspin.kotlin.crypto.LibsodiumInitializer
import com.ionspin.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.ionspin.kotlin.crypto.generichash.GenericHash
import com.ionspin.kotlin.crypto.hash.Hash
import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import com.ionspin.kotlin.crypto.signature.Signature
import com.ionspin.kotlin.crypto.signature.SignatureKeyPair

object Crypto {
    const val KEY_LEN = 32
    const val NONCE_LEN = 24
    const val MESSAGE_KEY_LEN = 33
    const val MAX_SKIPPED_TOTAL = 512
    const val MAX_SKIP = 256
    private const val ED25519_PREFIX: UByte = 0xEDu

    /** Probe readiness; returns true if the native crypto library loaded. */
    fun isReady(): Boolean = LibsodiumInitializer.isInitialized()

    /**
     * Initialize libsodium, suspending until it is ready. Must be called
     * (and complete) before anything touching the primitives below.
     */
    suspend fun initAndWait() {
        if (LibsodiumInitializer.isInitialized()) return
        LibsodiumInitializer.initialize()
    }

    /**
     * Fire-and-forget variant of [initAndWait] for callers that can't
     * suspend. The result is not observed here; use [isReady] to check
     * whether initialization has completed.
     */
    fun init() {
        if (LibsodiumInitializer.isInitialized()) return
        LibsodiumInitializer.initializeWithCallback { }
    }

    /** HKDF-SHA256 (RFC 5869), built on this library's HMAC. */
    fun hkdf(material: UByteArray, info: ByteArray, salt: UByteArray? = null, length: Int = KEY_LEN): UByteArray {
        // When no salt is given, RFC 5869 uses HashLen zero bytes; KEY_LEN equals the 32-byte
        // SHA-256 output.
        val actualSalt = salt ?: UByteArray(KEY_LEN)
        val prk = hmacSha256(actualSalt, material)
        var t = ubyteArrayOf()
        var output = ubyteArrayOf()
        var counter = 1
        // Each block is HMAC(PRK, previous block || info || counter), starting from an empty
        // block. The counter is one byte, so output reaches at most 255 blocks (8,160 bytes).
        while (output.size < length) {
            t = hmacSha256(prk, t + info.toUByteArray() + ubyteArrayOf(counter.toUByte()))
            output += t
            counter++
        }
        // Whole blocks may overshoot the request. For example, length 40 takes two 32-byte blocks
        // and keeps the first 40 bytes.
        return output.copyOfRange(0, length)
    }

    /** RFC 2104 HMAC over SHA-256, built on this library's SHA-256. */
    fun hmacSha256(key: UByteArray, message: UByteArray): UByteArray {
        val blockSize = 64
        // Keys longer than the 64-byte block are hashed down to 32 bytes first, then every key is
        // zero-filled to 64.
        val normalizedKey = (if (key.size > blockSize) Hash.sha256(key) else key).let { k ->
            k + UByteArray(blockSize - k.size)
        }
        // 0x36 and 0x5C are the RFC 2104 inner and outer pad bytes.
        val innerPad = UByteArray(blockSize) { (normalizedKey[it].toInt() xor 0x36).toUByte() }
        val outerPad = UByteArray(blockSize) { (normalizedKey[it].toInt() xor 0x5C).toUByte() }
        return Hash.sha256(outerPad + Hash.sha256(innerPad + message))
    }

    /** The 8-byte detection tag: BLAKE2b(secret, outLen: 8) keyed hash. */
    fun detectionTag(secret: UByteArray, msgId: UByteArray): UByteArray =
        GenericHash.genericHash(msgId, requestedHashLength = 8, key = secret)

    fun aeadEncrypt(key: UByteArray, nonce: UByteArray, plaintext: UByteArray, aad: UByteArray): UByteArray =
        AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(
            message = plaintext, associatedData = aad, nonce = nonce, key = key,
        )

    fun aeadDecrypt(key: UByteArray, nonce: UByteArray, ciphertext: UByteArray, aad: UByteArray): UByteArray =
        AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
            ciphertextAndTag = ciphertext, associatedData = aad, nonce = nonce, key = key,
        )

    // -- message padding ----------------------------------
    val PAD_BUCKETS = intArrayOf(128, 512, 2048, 6144)

    fun pad(plaintext: UByteArray, random: Random = SecureRandom): UByteArray {
        for (s in PAD_BUCKETS) {
            // The 4-byte length prefix counts toward the bucket. A 124-byte message fills 128
            // exactly, a 125-byte one goes to 512, and anything over 6,140 is rejected.
            if (plaintext.size + 4 <= s) {
                val framed = be32(plaintext.size) + plaintext
                // The fill is random, not zeros; unpad reads only the length prefix and ignores
                // it.
                return framed + random.bytes(s - framed.size)
            }
        }
        throw IllegalArgumentException("message too long for one Batch")
    }

    fun unpad(padded: UByteArray): UByteArray {
        require(padded.size >= 4) { "bad padding" }
        // A first byte of 0x80 or more makes n negative, and the range check below then rejects
        // it.
        val n = (padded[0].toInt() shl 24) or (padded[1].toInt() shl 16) or
                (padded[2].toInt() shl 8) or padded[3].toInt()
        // The declared length must fit in what follows the prefix, or copyOfRange would read past
        // the end.
        require(n in 0..(padded.size - 4)) { "bad padding" }
        return padded.copyOfRange(4, n + 4)
    }

    fun encrypt(key: UByteArray, plaintext: UByteArray, aad: UByteArray, random: Random = SecureRandom): UByteArray {
        // Every call draws a fresh 24-byte nonce. XChaCha20's long nonce is what lets it be random
        // rather than a counter.
        val nonce = random.bytes(NONCE_LEN)
        val ct = aeadEncrypt(key, nonce, pad(plaintext, random), aad)
        // Wire layout is nonce || AEAD ciphertext, which decrypt splits at NONCE_LEN.
        return nonce + ct
    }

    fun decrypt(key: UByteArray, blob: UByteArray, aad: UByteArray): UByteArray {
        require(blob.size >= NONCE_LEN) { "too short to hold a nonce" }
        // unpad only ever sees plaintext that passed AEAD authentication, so the length prefix is
        // read after the tag check.
        return unpad(aeadDecrypt(key, blob.copyOfRange(0, NONCE_LEN), blob.copyOfRange(NONCE_LEN, blob.size), aad))
    }

    private fun be32(v: Int): UByteArray = ubyteArrayOf(
        ((v shr 24) and 0xFF).toUByte(),
        ((v shr 16) and 0xFF).toUByte(),
        ((v shr 8) and 0xFF).toUByte(),
        (v and 0xFF).toUByte(),
    )

    /** A conversation identity: an Ed25519 keypair from a 32-byte seed. */
    class Identity private constructor(seed: UByteArray) {
        // seedKeypair takes a 32-byte seed; the same seed always yields the same identity.
        private val keyPair: SignatureKeyPair = Signature.seedKeypair(seed)

        /** The standalone MessageKey: 0xED followed by the Ed25519 public key. */
        val messageKey: UByteArray get() = ubyteArrayOf(ED25519_PREFIX) + keyPair.publicKey
        val ed25519Public: UByteArray get() = keyPair.publicKey

        // libsodium's full secret key, which the Curve25519 conversion takes.
        private val expandedSecret: UByteArray get() = keyPair.secretKey

        /** The derived X25519 DH public key. */
        val dhPublic: UByteArray get() = Signature.ed25519PkToCurve25519(keyPair.publicKey)

        /** Signing key -> X25519 private. */
        internal val dhPrivate: UByteArray get() = Signature.ed25519SkToCurve25519(expandedSecret)

        /** The full secret for device-local signing. */
        internal val signingSecret: UByteArray get() = keyPair.secretKey

        // X25519 with our converted private key against their X25519 public key; both sides get
        // the same 32 bytes.
        fun dh(theirDhPublic: UByteArray): UByteArray =
            ScalarMultiplication.scalarMultiplication(dhPrivate, theirDhPublic)

        companion object {
            /** The identity a 32-byte seed (such as [Xrpl.Wallet.identitySeed]) always yields. */
            fun fromSeed(seed: UByteArray): Identity = Identity(seed)

            /** Convert a 33-byte MessageKey to its X25519 form. */
            fun dhPublicFromMessageKey(mk: UByteArray): UByteArray {
                // A MessageKey is exactly 33 bytes: the 0xED prefix, then the 32-byte Ed25519
                // public key.
                require(mk.size == MESSAGE_KEY_LEN && mk[0] == ED25519_PREFIX) {
                    "not an Ed25519 MessageKey (0xED followed by 32 bytes)"
                }
                return Signature.ed25519PkToCurve25519(mk.copyOfRange(1, MESSAGE_KEY_LEN))
            }
        }
    }
}
