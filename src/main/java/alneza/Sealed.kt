package alneza

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication

/**
 * The sealed-sender layer. Each message is sealed under a key derived with HKDF from up to three
 * X25519 agreements and a fresh ephemeral key pair; the ephemeral public key is the HKDF salt:
 *
 *   dh1 = dh(our identity, their prekey)      - only when a prekey is used
 *   dh2 = dh(our ephemeral, their identity)   - always required
 *   dh3 = dh(our ephemeral, their prekey)     - only when a prekey is used
 *
 * The receiver computes the same terms from its identity, its prekey private key and the
 * ephemeral public key.
 */
object Sealed {

    /** All-zero 8-byte prekey reference: no prekey. */
    val NO_PREKEY = UByteArray(8)

    /**
     * Separate info strings keep the detection secret and the message key apart, even from the
     * same agreement.
     */
    private val DETECT_INFO = "alneza/pair-detect".encodeToByteArray()
    private val KEY_INFO = "alneza/sealed-message-key".encodeToByteArray()

    /** X25519 DH with the given scalar and point (raw 32-byte keys). */
    fun dh(`private`: UByteArray, `public`: UByteArray): UByteArray =
        ScalarMultiplication.scalarMultiplication(`private`, `public`)

    /** Fresh X25519 keypair. */
    fun keyPair(random: Random = SecureRandom): Pair<UByteArray, UByteArray> {
        // X25519 clamps the scalar itself, so any 32 random bytes serve as a private key.
        val priv = random.bytes(Crypto.KEY_LEN)
        return priv to ScalarMultiplication.scalarMultiplicationBase(priv)
    }

    /**
     * The detection secret: dh(our identity, their identity key taken from their message key),
     * run through HKDF with the prekey id as salt.
     */
    fun detectSecret(identity: Crypto.Identity, theirMessageKey: UByteArray, prekeyId: UByteArray): UByteArray =
        Crypto.hkdf(identity.dh(Crypto.Identity.dhPublicFromMessageKey(theirMessageKey)), DETECT_INFO, prekeyId, Crypto.KEY_LEN)

    /** A sealed message: the ephemeral public key and the ciphertext. */
    class SealedMessage(val ephPublic: UByteArray, val ciphertext: UByteArray)

    /**
     * Seal a message.
     * @param theirPrekey the recipient's prekey, or null to seal with the identity agreement alone.
     * @param ephemeral the ephemeral key pair to use; a fresh one is made when null.
     */
    fun seal(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        theirPrekey: UByteArray?,
        plaintext: UByteArray,
        aad: UByteArray,
        ephemeral: Pair<UByteArray, UByteArray>? = null,
        random: Random = SecureRandom,
    ): SealedMessage {
        // With a caller-supplied ephemeral pair, the same parties, prekey and pair always give the
        // same key.
        val (ephPriv, ephPub) = ephemeral ?: keyPair(random)
        val key = messageKey(identity, theirMessageKey, theirPrekey, ephPriv, ephPub, sending = true)
        return SealedMessage(ephPub, Crypto.encrypt(key, plaintext, aad, random))
    }

    /** Unseal a message and return its plaintext. */
    fun unseal(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        prekeyPrivate: UByteArray?,
        ephPub: UByteArray,
        blob: UByteArray,
        aad: UByteArray,
    ): UByteArray = Crypto.decrypt(messageKey(identity, theirMessageKey, prekeyPrivate, null, ephPub, sending = false), blob, aad)

    /**
     * Both sides must build the same three terms in the same order, dh1 + dh2 + dh3, because
     * X25519 agreement is symmetric. Each term pairs one side's private key with the other side's
     * public key.
     */
    internal fun messageKey(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        prekey: UByteArray?,
        ephPriv: UByteArray?,
        ephPub: UByteArray,
        sending: Boolean,
    ): UByteArray {
        val theirIdentityDh = Crypto.Identity.dhPublicFromMessageKey(theirMessageKey)
        // dh1 and dh3 stay empty when no prekey is used
        val dh1: UByteArray
        val dh2: UByteArray
        val dh3: UByteArray
        if (sending) {
            // Only the sender needs the ephemeral private key; the receiver works from ephPub
            // alone.
            requireNotNull(ephPriv) { "sending needs the ephemeral private key" }
            dh1 = if (prekey != null) identity.dh(prekey) else UByteArray(0)
            dh2 = dh(ephPriv, theirIdentityDh)
            dh3 = if (prekey != null) dh(ephPriv, prekey) else UByteArray(0)
        } else {
            // This equals the sender's identity.dh(prekey): their identity public key with our
            // prekey private key.
            dh1 = if (prekey != null) dh(prekey, theirIdentityDh) else UByteArray(0)
            dh2 = identity.dh(ephPub)
            dh3 = if (prekey != null) dh(prekey, ephPub) else UByteArray(0)
        }
        check(dh2.isNotEmpty()) { "no identity agreement - cannot derive a key" }
        // The HKDF input is 96 bytes with a prekey and 32 without. If the two sides disagree on
        // prekey use, the keys differ and decrypt fails. Using ephPub as salt ties the key to this
        // message's ephemeral key.
        return Crypto.hkdf(dh1 + dh2 + dh3, KEY_INFO, ephPub, Crypto.KEY_LEN)
    }
}
