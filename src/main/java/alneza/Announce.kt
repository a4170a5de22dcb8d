package alneza

import com.ionspin.kotlin.crypto.signature.Signature

/**
 * Signed announcements that can retune a few settings. Trust rests on
 * a pinned public key, an anti-rollback serial and data-only decoding
 * of the payload (values are applied, never executed). Verification
 * touches no network; message bodies are supplied by the caller.
 */
object Announce {
    /**
     * The announcement public key. All zeros means no key is pinned,
     * and every announcement is refused.
     */
    var pinnedPublicKey: UByteArray = UByteArray(32)

    class Untrusted(message: String) : Exception(message)
    class Payload(val values: Map<String, Any?>, val serial: Int, val expires: Long)

    const val VERSION = 1
    const val MEMO_TYPE = "xa1"
    /** Announcements older than 90 days are not acted on. */
    const val MAX_AGE_S = 86400L * 90
    /**
     * Header layout is 1 version byte, a 4-byte serial, then 8-byte issued and 8-byte expires
     * times: 1 + 4 + 8 + 8 = 21.
     */
    const val HDR_LEN = 21
    const val SIG_LEN = 64

    /**
     * Build a signed announcement: the key signs
     * `[version|serial|issued|expires|canonical-json payload]`.
     */
    fun sign(
        payload: Map<String, Any?>,
        serial: Int,
        secretKey: UByteArray,
        validForS: Long,
        now: Long,
    ): UByteArray {
        // Accepts either a 32-byte seed or a 64-byte expanded secret key.
        val sk =
            if (secretKey.size == 32) Signature.seedKeypair(secretKey).secretKey else secretKey
        val body = CanonicalJson.encode(payload).encodeToByteArray().toUByteArray()
        val header = ubyteArrayOf(VERSION.toUByte()) +
            be32(serial) + PreKeys.be64(now) + PreKeys.be64(now + validForS)
        val sig = Signature.detached(header + body, sk)
        return header + sig + body
    }

    /**
     * Verify one message. Throws Untrusted for anything suspect.
     * publicKey defaults to [pinnedPublicKey].
     */
    fun verify(
        blob: UByteArray,
        publicKey: UByteArray? = null,
        lastSerial: Int = 0,
        now: Long,
    ): Payload {
        val key = publicKey ?: pinnedPublicKey
        if (key.all { it == 0.toUByte() })
            throw Untrusted("no announcement key pinned in this build")
        if (blob.size < HDR_LEN + SIG_LEN)
            throw Untrusted("too short to be an announcement")
        val header = blob.copyOfRange(0, HDR_LEN)
        val sig = blob.copyOfRange(HDR_LEN, HDR_LEN + SIG_LEN)
        val body = blob.copyOfRange(HDR_LEN + SIG_LEN, blob.size)
        if (header[0].toInt() != VERSION)
            throw Untrusted("announcement version ${header[0]} not understood")
        // This must be the same header-then-body order that sign uses. The signature bytes
        // themselves are not covered.
        val signed = header + body
        try {
            Signature.verifyDetached(sig, signed, key)
        } catch (_: Exception) {
            throw Untrusted("signature does not match the pinned key")
        }
        // These fields are read only after the signature check, so they come from the key holder.
        // With the default lastSerial of 0, the serial must be at least 1.
        val serial = readBe32(header, 1)
        val issued = PreKeys.readBe64(header, 5)
        val expires = PreKeys.readBe64(header, 13)
        if (serial <= lastSerial)
            throw Untrusted("serial $serial is not newer than $lastSerial - possible rollback")
        // Expiry is exclusive: an announcement is refused at exactly its expires time.
        if (now >= expires) throw Untrusted("announcement expired")
        // An announcement issued exactly MAX_AGE_S ago is still accepted.
        if (now - issued > MAX_AGE_S) throw Untrusted("announcement is too old to act on")
        // Allows up to an hour of clock skew between the signer and this device.
        if (issued - now > 3600) throw Untrusted("announcement is dated in the future")
        // Inert deserialisation: JSON values only, parsed as data.
        val values = try {
            CanonicalJson.decodeObject(body.toByteArray().decodeToString())
        } catch (_: Exception) {
            throw Untrusted("payload is not valid JSON")
        }
        return Payload(values, serial, expires)
    }

    /**
     * Apply a verified payload onto the given settings, within
     * sane ranges and known keys only; anything else is refused.
     */
    fun applyToSettings(payload: Payload, defaults: Map<String, Any?>): Map<String, Any?> {
        // Works on a copy, so defaults is never modified. Payload keys not named below are not
        // copied into the result.
        val out = defaults.toMutableMap()
        val ranges = listOf(
            "min_drops" to (1 to 1_000_000),
            "per_extra_chunk_drops" to (0 to 1_000_000),
            "scan_interval_s" to (30 to 86_400),
            "prekey_min_days" to (1 to 365),
            "prekey_max_days" to (1 to 365),
        )
        // Each present key is checked and written one at a time. A bad value throws and returns
        // nothing, even if earlier keys already passed.
        for ((name, range) in ranges) {
            if (name in payload.values) {
                val v = payload.values[name]
                val i =
                    when (v) {
                        is Boolean -> throw Untrusted("$name is not a whole number")
                        is Int -> v.toLong()
                        is Long -> v
                        else -> throw Untrusted("$name is not a whole number")
                    }
                if (i !in range.first..range.second)
                    throw Untrusted("$name=$i is outside the sane range ${range.first}..${range.second}")
                out[name] = i.toInt()
            }
        }
        if ("pool" in payload.values) {
            // Addresses only: every entry must look like an address,
            // and no entry may repeat.
            @Suppress("UNCHECKED_CAST")
            val pool = payload.values["pool"] as? List<Any?>
                ?: throw Untrusted("pool must be a non-empty list")
            if (pool.isEmpty())
                throw Untrusted("pool must be a non-empty list")
            val addrs = pool.map { it as? String ?: throw Untrusted("pool contains something that is not an address") }
            fun isAddress(a: String): Boolean =
                a.startsWith("r") && a.length in 25..35
            if (!addrs.all(::isAddress))
                throw Untrusted("pool contains something that is not an address")
            // A shorter set means at least one address appears twice.
            if (addrs.toSet().size != addrs.size)
                throw Untrusted("pool contains duplicates")
            out["pool"] = addrs
        }
        return out
    }

    /**
     * Read a message's claimed serial without verifying it, so a
     * caller can skip messages before paying for a signature check.
     * Returns -1 if the blob is shorter than a header.
     */
    fun claimedSerial(blob: UByteArray): Int =
        if (blob.size < HDR_LEN) -1 else readBe32(blob, 1)

    /**
     * The shift is unsigned, so each byte is the low 8 bits of the shifted value. For example, 256
     * encodes as 00 00 01 00.
     */
    private fun be32(v: Int): UByteArray =
        UByteArray(4) { ((v ushr (8 * (3 - it))) and 0xFF).toUByte() }

    private fun readBe32(b: UByteArray, at: Int): Int {
        var x = 0
        // UByte.toInt() yields 0..255, so no sign bits leak in. For example, 00 00 01 00 reads as
        // 256.
        for (i in 0 until 4) x = (x shl 8) or b[at + i].toInt()
        return x
    }
}
