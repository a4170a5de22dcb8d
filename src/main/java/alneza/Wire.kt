/*
 * Builds and opens the byte envelopes for direct and group messages, splits them into equal-size
 * chunks, and hex-encodes those chunks as memo fields. Each envelope is a 98-byte header written
 * by packHeader, followed by ciphertext. The header bytes, together with the addresses (and for
 * groups the group id), form the associated data, so an opener must rebuild exactly the same aad
 * from the same addresses. Outgoing data flows from a build function through chunk and then
 * toMemoData. Incoming data flows from fromMemo through dechunk, parseHeader and an open function,
 * and NotOurs marks input a caller should skip.
 */
package alneza

/**
 * The on-wire format: envelopes, their chunking and the memo encoding.
 * Pure bytes, no I/O.
 */
@OptIn(ExperimentalUnsignedTypes::class)
object Wire {

    // Header fields, in order:
    //   [version 1][flags 1][msgId 8][ephPub 32][n 4][prevN 4]
    //   [tag 8][prevHash 32][prekeyId 8]
    // Big-endian, 98 bytes, followed by the ciphertext.

    const val KIND_TEXT = 0x00
    const val KIND_GROUP_INVITE = 0x01
    const val KIND_GROUP_REKEY = 0x02
    const val KIND_GROUP_CHAIN = 0x03
    const val KIND_FILE = 0x04

    /**
     * Both builders write this value, and parseHeader reads the flags byte back without checking
     * it.
     */
    const val FLAG_NONE = 0b0000_0000

    /**
     * parseHeader rejects any envelope whose first byte differs from this value.
     */
    const val VERSION = 2
    /**
     * Derived as 1+1+8+32+4+4+8+32+8 = 98, which matches the field list above.
     */
    const val ENV_HEADER = 98
    /**
     * Made up of 8 bytes of msgId, 1 byte of index, 1 byte of total count and 2 bytes of
     * big-endian envelope length.
     */
    const val CHUNK_HEADER = 12
    const val CHUNK_PAYLOAD = 800
    const val MIN_CHUNKS = 2
    /**
     * Together with CHUNK_PAYLOAD this caps an envelope at 8 × 800 = 6400 bytes.
     */
    const val MAX_CHUNKS = 8
    const val MEMO_TYPE = "xm2"

    val PAD_BUCKETS: IntArray = Crypto.PAD_BUCKETS
    /**
     * Both builders reject any plaintext longer than this value.
     */
    val MAX_PLAINTEXT: Int = PAD_BUCKETS.last() - 4

    /**
     * The fields are listed in wire order, and packHeader requires the fixed sizes of the byte
     * fields.
     */
    class Header(
        val version: Int,
        val flags: Int,
        val msgId: UByteArray,
        val ephPub: UByteArray,
        val n: Int,
        val prevN: Int,
        val tag: UByteArray,
        val prevHash: UByteArray,
        val prekeyId: UByteArray,
    )

    /**
     * Seals a direct message to one recipient and returns the envelope with its msgId so the
     * caller can pass both to chunk.
     */
    fun buildEnvelope(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        theirPrekey: UByteArray?,
        prekeyId: UByteArray,
        plaintext: UByteArray,
        senderAddr: String,
        recipientAddr: String,
        prevHash: UByteArray = UByteArray(0),
        ephemeral: Pair<UByteArray, UByteArray>? = null,
        random: Random = SecureRandom
    ): Built {
        require(plaintext.size <= MAX_PLAINTEXT) {
            "message too long (${plaintext.size} > $MAX_PLAINTEXT bytes)"
        }
        /**
         * The second element of the pair is written as ephPub, and the whole pair is handed to
         * Sealed.seal.
         */
        val eph = ephemeral ?: Sealed.keyPair(random)
        val msgId = random.bytes(8)
        /**
         * The recipient recomputes this tag in isForMe from the same inputs, so prekeyId must be
         * the one written into the header.
         */
        val detect = Sealed.detectSecret(identity, theirMessageKey, prekeyId)
        val tag = Crypto.detectionTag(detect, msgId)
        // A direct message carries random filler in n and prevN.
        val mask = random.bytes(8)
        val header = Header(
            VERSION, FLAG_NONE, msgId, eph.second,
            readBe32(mask, 0), readBe32(mask, 4),
            tag, prevHash.fixed32(), prekeyId
        )
        /**
         * The aad covers every header byte, so altering any field, including tag or prevHash,
         * makes unsealing fail. The addresses are bound in as well without being sent.
         */
        val headerBytes = packHeader(header)
        val aad = headerBytes + senderAddr.encodeToByteArray().toUByteArray() +
                recipientAddr.encodeToByteArray().toUByteArray()
        val sealed = Sealed.seal(
            identity, theirMessageKey, theirPrekey, plaintext,
            aad, eph, random
        )
        return Built(headerBytes + sealed.ciphertext, msgId)
    }

    /**
     * Probe — "is this envelope addressed to me?" — without decrypting, by
     * recomputing the detection tag from our identity, their key and the
     * envelope's prekeyId.
     */
    fun isForMe(envelope: UByteArray, identity: Crypto.Identity, theirMessageKey: UByteArray): Boolean {
        // A short envelope or an unknown version simply means the envelope is not addressed to us.
        val hdr = try {
            parseHeader(envelope)
        } catch (_: NotOurs) {
            return false
        }
        // A failure to derive the secret is treated as a non-match rather than passed to the
        // caller.
        val detect = try {
            Sealed.detectSecret(identity, theirMessageKey, hdr.prekeyId)
        } catch (_: Exception) {
            return false
        }
        return Crypto.detectionTag(detect, hdr.msgId).contentEquals(hdr.tag)
    }

    @Throws(NotOurs::class)
    fun openEnvelope(
        identity: Crypto.Identity,
        theirMessageKey: UByteArray,
        prekeyPrivate: UByteArray?,
        envelope: UByteArray,
        senderAddr: String,
        recipientAddr: String
    ): UByteArray {
        val hdr = parseHeader(envelope)
        // The aad is built from the header bytes exactly as received, matching what buildEnvelope
        // sealed over.
        val headerBytes = envelope.copyOfRange(0, ENV_HEADER)
        // Both addresses must be identical to the sender's, in the same order, or unsealing fails.
        val aad = headerBytes + senderAddr.encodeToByteArray().toUByteArray() +
                recipientAddr.encodeToByteArray().toUByteArray()
        val ciphertext = envelope.copyOfRange(ENV_HEADER, envelope.size)
        return Sealed.unseal(
            identity,
            theirMessageKey,
            prekeyPrivate,
            hdr.ephPub,
            ciphertext,
            aad
        )
    }

    fun pad(plaintext: UByteArray, random: Random = SecureRandom): UByteArray =
        Crypto.pad(plaintext, random)

    fun unpad(padded: UByteArray): UByteArray =
        Crypto.unpad(padded)

    class Built(val envelope: UByteArray, val msgId: UByteArray)

    // ---- Group messages ---------------------------------------------------

    /**
     * Seal a payload under the group's current key. The ratchet position
     * travels masked with [nMask].
     */
    fun buildGroupEnvelope(
        group: Groups.Group,
        plaintext: UByteArray,
        senderAddr: String,
        prevHash: UByteArray = UByteArray(0),
        random: Random = SecureRandom
    ): Built {
        require(plaintext.size <= MAX_PLAINTEXT) {
            "message too long (${plaintext.size} > $MAX_PLAINTEXT bytes)"
        }

        val msgId = random.bytes(8)
        // encryptKey supplies the key together with its ratchet position n, which
        // openGroupEnvelope passes back to decryptKey.
        val (key, n) = group.encryptKey()
        val tag = Crypto.detectionTag(group.detectSecret, msgId)
        val header = packHeader(
            Header(
                VERSION, FLAG_NONE, msgId, group.senderHandle(random),
                n = n xor nMask(group.groupId, msgId),
                prevN = readBe32(random.bytes(4), 0), // random filler
                tag, prevHash.fixed32(), UByteArray(8)
            )
        )
        // The group id takes the place of the recipient address in the aad.
        val aad = header + senderAddr.encodeToByteArray().toUByteArray() + group.groupId
        return Built(header + Crypto.encrypt(key, plaintext, aad, random), msgId)
    }

    // Per-message mask for the ratchet position, derived from the group id and
    // the msgId.
    internal fun nMask(groupId: UByteArray, msgId: UByteArray): Int =
        readBe32(Crypto.detectionTag(groupId, msgId + "n-mask".encodeToByteArray().toUByteArray()), 0)

    // Group-channel check on the detection tag alone, without decrypting.
    fun isForGroup(envelope: UByteArray, group: Groups.Group): Boolean {
        // A header that cannot be parsed means the envelope does not belong to this group.
        val hdr = try {
            parseHeader(envelope)
        } catch (_: NotOurs) {
            return false
        }
        return Crypto.detectionTag(group.detectSecret, hdr.msgId).contentEquals(hdr.tag)
    }

    @Throws(NotOurs::class)
    fun openGroupEnvelope(group: Groups.Group, envelope: UByteArray, senderAddr: String): UByteArray {
        val hdr = parseHeader(envelope)
        // XOR with the same mask restores n. For example, n = 5 with mask 0x0F is sent as 0x0A,
        // and 0x0A xor 0x0F gives 5.
        val key = group.decryptKey(hdr.ephPub, hdr.n xor nMask(group.groupId, hdr.msgId))
        val headerBytes = envelope.copyOfRange(0, ENV_HEADER)
        val aad = headerBytes + senderAddr.encodeToByteArray().toUByteArray() + group.groupId
        val ciphertext = envelope.copyOfRange(ENV_HEADER, envelope.size)
        return Crypto.decrypt(key, ciphertext, aad)
    }

    // ---- Framing ----------------------------------------------------------

    /** Prefix a body with its kind byte. */
    fun packPayload(kind: Int, body: UByteArray): UByteArray = ubyteArrayOf(kind.toUByte()) + body

    /**
     * Reads the kind byte as 0–255. The body that follows may be empty.
     */
    fun unpackPayload(blob: UByteArray): Pair<Int, UByteArray> {
        if (blob.isEmpty()) throw NotOurs("empty payload")
        return (blob[0].toInt() and 0xff) to blob.copyOfRange(1, blob.size)
    }

    // ---- Chunking ---------------------------------------------------------

    /**
     * Chunks shaped like a real message's: a random msgId, a random envelope
     * length that fits the chunk count, and random bytes as payload.
     */
    fun decoyMessage(chunks: Int? = null, random: Random = SecureRandom): List<UByteArray> {
        // The count is never below MIN_CHUNKS, even if a smaller value is passed in.
        val n = maxOf(MIN_CHUNKS, chunks ?: Fees.decoyChunkCount(random))
        val msgId = random.bytes(8)
        // The last chunk appears to hold 100 plus a random offset, so the length is consistent
        // with exactly n chunks. For example, n = 3 gives a length of at least 1700 with 800 bytes
        // in each of the first two chunks.
        val envLen = (n - 1) * CHUNK_PAYLOAD + 100 + random.nextInt(701)
        // Each chunk uses the same 12-byte header layout as chunk() and is 812 bytes in total.
        return (0 until n).map { i ->
            msgId + ubyteArrayOf(i.toUByte(), n.toUByte()) + be16(envLen) + random.bytes(CHUNK_PAYLOAD)
        }
    }

    /**
     * Split an envelope into chunks sharing one msgId. Every chunk is filled
     * with random bytes to the same size, and each records the envelope length
     * so dechunk can strip the filler.
     */
    fun chunk(envelope: UByteArray, msgId: UByteArray, random: Random = SecureRandom): List<UByteArray> {
        // The envelope must not exceed 6400 bytes, so total always fits in one byte.
        require(envelope.size <= MAX_CHUNKS * CHUNK_PAYLOAD) {
            "envelope too large for one Batch"
        }
        val pieces = ArrayList<UByteArray>()
        var i = 0
        // A 1700-byte envelope, for example, splits into pieces of 800, 800 and 100 bytes.
        while (i < envelope.size) {
            pieces.add(envelope.copyOfRange(i, minOf(i + CHUNK_PAYLOAD, envelope.size)))
            i += CHUNK_PAYLOAD
        }
        // An envelope of 800 bytes or fewer still produces two chunks, the second one entirely
        // random filler.
        while (pieces.size < MIN_CHUNKS) pieces.add(UByteArray(0))

        val total = pieces.size
        // Because len is at most 6400, be16 stores it without loss.
        val len = envelope.size
        return pieces.mapIndexed { idx, piece ->
            msgId + ubyteArrayOf(idx.toUByte(), total.toUByte()) + be16(len) +
                piece + random.bytes(CHUNK_PAYLOAD - piece.size)
        }
    }

    @Throws(NotOurs::class)
    fun dechunk(chunks: List<UByteArray>): UByteArray {
        // The first chunk fixes msgId, total and len, and every later chunk must match all three.
        var msgId: UByteArray? = null
        var total = -1
        var len = -1
        val bytes = LinkedHashMap<Int, UByteArray>()
        for (ch in chunks) {
            // Only chunks of exactly 812 bytes are accepted, the size produced by both chunk and
            // decoyMessage.
            if (ch.size != CHUNK_HEADER + CHUNK_PAYLOAD) throw NotOurs("wrong chunk size")
            val id = ch.copyOfRange(0, 8)
            val idx = ch[8].toInt() and 0xff
            val t = ch[9].toInt() and 0xff
            val l = ((ch[10].toInt() and 0xff) shl 8) or (ch[11].toInt() and 0xff)
            if (msgId == null) {
                msgId = id; total = t; len = l
            } else if (!id.contentEquals(msgId) || t != total || l != len) {
                // Mixed messages throw IllegalArgumentException rather than NotOurs, so callers
                // must handle both types.
                throw IllegalArgumentException("chunks are from different messages")
            }
            // If an index repeats, the later chunk replaces the earlier one. Indices at or above
            // total are stored but never read.
            bytes[idx] = ch.copyOfRange(CHUNK_HEADER, ch.size)
        }
        // An empty list leaves total at -1.
        if (total < 0) throw IllegalArgumentException("no chunks")
        val missing = (0 until total).filter { !bytes.containsKey(it) }
        if (missing.isNotEmpty()) throw IllegalArgumentException("missing chunk(s): $missing")
        var out = UByteArray(0)
        for (i in 0 until total) out += bytes[i]!!
        // Concatenation follows index order, not arrival order, so chunks may be supplied in any
        // order.
        if (len > out.size) throw NotOurs("envelope length exceeds its chunks")
        // Only the first `len` bytes are the envelope; the rest is cover.
        return out.copyOfRange(0, len)
    }

    // ---- Memo encoding (hex-encoded memo fields) --------------------------

    fun memoTypeHex(): String =                                                     // "xm2"
        MEMO_TYPE.encodeToByteArray().joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
            .uppercase()

    /**
     * Each byte becomes two uppercase hex digits, so 0x0A becomes "0A" and an 812-byte chunk
     * becomes 1624 characters.
     */
    fun toMemoData(chunk: UByteArray): String =
        chunk.joinToString("") { it.toString(16).padStart(2, '0') }.uppercase()

    /**
     * Turn a memo back into a chunk. Rejects on type first, so a memo that
     * isn't ours is skipped before its data is decoded.
     */
    @Throws(NotOurs::class)
    fun fromMemo(memoTypeHex: String, memoDataHex: String): UByteArray {
        // A decoding failure is mapped to NotOurs so callers can skip the memo.
        val type = try {
            hexToBytes(memoTypeHex)
        } catch (_: Exception) {
            throw NotOurs("memo is not hex")
        }
        val want = MEMO_TYPE.encodeToByteArray().map { it.toUByte() }
        // The first two bytes serve as the magic and the third as the version. Bytes after the
        // third are not checked.
        if (type.size < 3 || type[0] != want[0] || type[1] != want[1]) throw NotOurs("not our magic")
        if (type[2] != want[2]) throw NotOurs("unsupported version")
        val data = try {
            hexToBytes(memoDataHex)
        } catch (_: Exception) {
            throw NotOurs("memo is not hex")
        }
        // Applies the same size rule as dechunk, so malformed data is rejected before reassembly.
        if (data.size != CHUNK_HEADER + CHUNK_PAYLOAD) throw NotOurs("wrong chunk size")
        return data
    }

    // ---- Packing ----------------------------------------------------------

    fun packHeader(h: Header): UByteArray {
        // The four-byte fields n and prevN are the only fields not size-checked, since be32 always
        // emits four bytes.
        require(
            h.msgId.size == 8 && h.ephPub.size == 32 && h.tag.size == 8 &&
                    h.prevHash.size == 32 &&
                    h.prekeyId.size == 8
        ) {
            "envelope header field of the wrong size"
        }
        return ubyteArrayOf(h.version.toUByte(), h.flags.toUByte()) +
                h.msgId + h.ephPub + be32(h.n) + be32(h.prevN) +
                h.tag + h.prevHash + h.prekeyId
    }

    /**
     * Read an envelope's outer header. Throws NotOurs on anything unrecognisable —
     * wrong version, too short — so callers can skip it.
     */
    @Throws(NotOurs::class)
    fun parseHeader(envelope: UByteArray): Header {
        // Rejects anything shorter than the header, so every slice below lies within bounds.
        if (envelope.size < ENV_HEADER) throw NotOurs("too short to be an envelope")
        val version = envelope[0].toInt() and 0xff
        if (version != VERSION) throw NotOurs("unknown envelope version $version")
        // The offsets are msgId 2–10, ephPub 10–42, n at 42, prevN at 46, tag 50–58, prevHash
        // 58–90 and prekeyId 90–98.
        return Header(
            version, envelope[1].toInt() and 0xff,
            envelope.copyOfRange(2, 10),
            envelope.copyOfRange(10, 42), readBe32(envelope, 42), readBe32(envelope, 46),
            envelope.copyOfRange(50, 58), envelope.copyOfRange(58, 90),
            envelope.copyOfRange(90, 98)
        )
    }

    /** Zero-pad or truncate to exactly 32 bytes. */
    private fun UByteArray.fixed32(): UByteArray =
        if (size >= 32) copyOfRange(0, 32) else this + UByteArray(32 - size)

    /**
     * Only the low 16 bits of the value are kept.
     */
    private fun be16(v: Int): UByteArray = ubyteArrayOf(((v shr 8) and 0xff).toUByte(), (v and 0xff).toUByte())
    private fun be32(v: Int): UByteArray = ubyteArrayOf(
        ((v shr 24) and 0xff).toUByte(), ((v shr 16) and 0xff).toUByte(),
        ((v shr 8) and 0xff).toUByte(), (v and 0xff).toUByte()
    )

    /**
     * The result is a signed Int, so a first byte of 0x80 or higher yields a negative value. nMask
     * and the XOR work on these values unchanged.
     */
    private fun readBe32(b: UByteArray, at: Int): Int =
        ((b[at].toInt() and 0xff) shl 24) or ((b[at + 1].toInt() and 0xff) shl 16) or
                ((b[at + 2].toInt() and 0xff) shl 8) or (b[at + 3].toInt() and 0xff)

    /**
     * toInt(16) accepts both uppercase and lowercase digits and throws on any other character. An
     * empty string yields an empty array.
     */
    fun hexToBytes(s: String): UByteArray {
        require(s.length % 2 == 0) { "odd-length hex" }
        val out = UByteArray(s.length / 2)
        for (i in out.indices) out[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toUByte()
        return out
    }

    /**
     * Marks input that is not recognisable as this format, so callers can skip it instead of
     * treating it as an error.
     */
    class NotOurs(message: String) : Exception(message)
}
