package alneza

import com.ionspin.kotlin.crypto.hash.Hash
import com.ionspin.kotlin.crypto.signature.Signature
import com.ionspin.kotlin.crypto.signature.SignatureKeyPair

// The XRPL pieces this app needs:
//
//   * the classic address base58Check codec;
//   * the binary serialisation codec, deriving the field-code header bytes
//     from the field's type and its rank among fields *of that type*;
//   * wallet generation and transaction signing, built on Ed25519;
//   * a few host helpers.

object Xrpl {

    // Type prefix of a classic account address payload.
    private const val PREFIX_ACCOUNT = 0

    private const val ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"

    // ---------------------------------------------------------------------
    // base58Check - the address alphabet, with a 4-byte double-SHA-256 tail.
    // ---------------------------------------------------------------------

    private fun checksum(payload: UByteArray): UByteArray =
        Hash.sha256(Hash.sha256(payload)).copyOfRange(0, 4)

    /** base58Check-encode a payload, appending its checksum. */
    fun base58Encode(payload: UByteArray): String {
        val full = payload + checksum(payload)
        // rem holds the number as big-endian base-256 digits. Each pass divides it by 58 in place,
        // and the remainder (carry) becomes the next base-58 digit, least significant first. cur
        // stays below 58*256, so Int never overflows.
        val rem = full.map { it.toInt() and 0xFF }.toMutableList()
        val digits = mutableListOf<Int>()
        var start = 0
        var nz = -1
        while (start < rem.size) {
            var carry = 0
            nz = -1
            for (i in start until rem.size) {
                val cur = carry * 256 + rem[i]
                rem[i] = cur / 58
                carry = cur % 58
                // nz marks the first non-zero byte of the quotient. Later passes start there,
                // skipping bytes that are already zero, and the loop ends once the whole quotient
                // is zero.
                if (nz < 0 && rem[i] != 0) nz = i
            }
            digits.add(carry)
            start = if (nz < 0) rem.size else nz
        }
        // Leading zero bytes add nothing to the numeric value, so they are counted here and
        // written as one 'r' each (ALPHABET[0]).
        val leadingZeros = full.takeWhile { it.toInt() == 0 }.size
        val sb = StringBuilder()
        repeat(leadingZeros) { sb.append('r') }  // 0x00 → 'r'
        // Digits were collected least significant first, so they are reversed for output.
        digits.asReversed().forEach { sb.append(ALPHABET[it]) }
        return sb.toString()
    }

    /** base58Check-decode an encoded string back to the bytes that were
     *  encoded, verifying the checksum. Throws if the string is malformed or
     *  the checksum does not match - a typo'd address fails here loudly. */
    fun base58Decode(text: String): UByteArray {
        val acc = mutableListOf<Int>()
        for (ch in text) {
            // Horner step: acc = acc*58 + digit, kept as big-endian base-256 bytes. Any carry past
            // the top byte grows acc at the front.
            var carry = ALPHABET.indexOf(ch)
            require(carry >= 0) { "'$ch' is not a base58 character" }
            for (i in acc.size - 1 downTo 0) {
                val cur = acc[i] * 58 + carry
                acc[i] = cur and 0xFF
                carry = cur shr 8
            }
            while (carry > 0) {
                acc.add(0, carry and 0xFF)
                carry = carry shr 8
            }
        }
        // Leading 'r' characters decode to value zero and leave no bytes in acc, so each one
        // restores a 0x00 byte. This mirrors the encoder.
        repeat(text.takeWhile { it == 'r' }.length) { acc.add(0, 0) } // 'r' → 0x00
        val full = UByteArray(acc.size) { acc[it].toUByte() }
        // At least one payload byte must precede the 4 checksum bytes.
        require(full.size > 4) { "base58 string is too short to carry a checksum" }
        val payload = full.copyOfRange(0, full.size - 4)
        val cs = full.copyOfRange(full.size - 4, full.size)
        require(checksum(payload).contentEquals(cs)) { "base58 checksum does not match" }
        return payload
    }

    /** Encode a 20-byte account id as a classic r… address. */
    fun encodeAddress(accountId: UByteArray): String {
        require(accountId.size == 20) { "an account id is 20 bytes" }
        return base58Encode(ubyteArrayOf(PREFIX_ACCOUNT.toUByte()) + accountId)
    }

    /** Decode a classic r… address to its 20-byte account id, verifying the
     *  checksum. */
    fun decodeAddress(address: String): UByteArray {
        val payload = base58Decode(address)
        require(payload.size == 21 && payload[0].toInt() == PREFIX_ACCOUNT) {
            "not a classic XRPL address"
        }
        return payload.copyOfRange(1, 21)
    }

    /**
     * Pull a valid classic r… from text scanned off a QR or pasted in.
     *
     * Accepts a bare r… address, or one wrapped in a URI/payment scheme
     * (xrpl:r…, ripple:r…, a "?…" or "&…" suffix, surrounding whitespace) -
     * just enough to read values out of a QR, not a payment-URI
     * implementation. Validates the base58Check checksum, so a mangled scan
     * fails here. Returns null if no valid address can be found.
     */
    fun parseScannedAddress(scanned: String): String? {
        var s = scanned.trim()
        val scheme = listOf("ripple:", "xrpl:", "xrpl-message:")
        // Prefixes are tried in list order and each is stripped at most once, so "ripple:xrpl:r…"
        // loses both.
        for (prefix in scheme) {
            if (s.startsWith(prefix, ignoreCase = true)) {
                s = s.substring(prefix.length).trim()
            }
        }
        // Query parameters are dropped; only the address part is kept.
        s = s.substringBefore('?').substringBefore('&').trim()
        // This is a cheap length filter before the checksum decode. Anything outside it returns
        // null without decoding.
        if (s.length !in 25..35) return null
        return try {
            decodeAddress(s)
            s
        } catch (_: Exception) {
            null
        }
    }

    /** The 20-byte account id a public key controls: RIPEMD-160 of its SHA-256. */
    fun accountIdFor(publicKey: UByteArray): UByteArray =
        Ripemd160.hash(Hash.sha256(publicKey))

    /** The classic r… address for a public key. */
    fun addressFor(publicKey: UByteArray): String = encodeAddress(accountIdFor(publicKey))

    // ---------------------------------------------------------------------
    // Binary serialisation codec.
    //
    // Fields are addressed by a (type, nth) code pair, where `nth` is the
    // field's rank among the fields of its type.
    // ---------------------------------------------------------------------

    /** The field codes this app needs. */
    enum class Field(val type: Int, val nth: Int) {
        TransactionType(1, 2),
        Flags(2, 2),
        Sequence(2, 4),
        LastLedgerSequence(2, 27),
        Amount(6, 1),
        Fee(6, 8),
        SigningPubKey(7, 3),
        TxnSignature(7, 4),
        MessageKey(7, 2),
        MemoType(7, 12),
        MemoData(7, 13),
        Account(8, 1),
        Destination(8, 3),
        Memo(14, 10),

        RawTransaction(14, 34),
        Memos(15, 9),

        RawTransactions(15, 30),
    }

    const val TT_PAYMENT = 0
    const val TT_ACCOUNT_SET = 3
    const val TT_BATCH = 71

    const val TF_ALL_OR_NOTHING = 0x00010000
    const val TF_INNER_BATCH_TXN = 0x40000000

    private const val OBJECT_END: UByte = 0xE1u
    private const val ARRAY_END: UByte = 0xF1u

    private val PREFIX_ED_SEED = intArrayOf(0x01, 0xE1, 0x4B)
    private val PREFIX_SIGN = ubyteArrayOf(0x53u, 0x54u, 0x58u, 0x00u)
    private val PREFIX_HASH = ubyteArrayOf(0x54u, 0x58u, 0x4Eu, 0x00u)

    /** Field-header bytes for (type, nth): the high four bits are the type,
     *  the low four bits the nth, each spilling to its own byte if > 15. */
    private fun header(f: Field): UByteArray {
        val out = mutableListOf<UByte>()
        when {
            // Examples: Account (8,1) gives 0x81. LastLedgerSequence (2,27) gives 0x20 0x1B. Memos
            // (15,9) gives 0xF9. RawTransactions (15,30) gives 0xF0 0x1E.
            f.type < 16 && f.nth < 16 -> out.add(((f.type shl 4) or f.nth).toUByte())
            f.type < 16 -> { out.add((f.type shl 4).toUByte()); out.add(f.nth.toUByte()) }
            // When only the type overflows, the nth nibble is written alone in the first byte,
            // then the type in the next.
            f.nth < 16 -> { out.add(f.nth.toUByte()); out.add(f.type.toUByte()) }
            else -> { out.add(0.toUByte()); out.add(f.type.toUByte()); out.add(f.nth.toUByte()) }
        }
        return out.toUByteArray()
    }

    /** Length-prefix (VL) for a blob, per the serialisation rules. */
    internal fun vlPrefix(len: Int): UByteArray = when {
        // Worked boundaries: 192 gives [192]. 193 gives [193, 0]. 12480 gives [240, 255]. 12481
        // gives [241, 0, 0]. 918744 gives [254, 211, 23].
        len <= 192 -> ubyteArrayOf(len.toUByte())
        len <= 12480 -> {
            val x = len - 193
            ubyteArrayOf(((x ushr 8) + 193).toUByte(), (x and 0xFF).toUByte())
        }
        len <= 918744 -> {
            val x = len - 12481
            ubyteArrayOf(
                ((x ushr 16) + 241).toUByte(),
                ((x ushr 8) and 0xFF).toUByte(),
                (x and 0xFF).toUByte(),
            )
        }
        else -> throw IllegalArgumentException("$len bytes is too long for one field")
    }

    /** A field value. */
    sealed class Value {
        class U16(val v: Int) : Value()
        class U32(val v: Long) : Value()
        class Drops(val v: Long) : Value()
        class Blob(val v: UByteArray) : Value()
        class Account(val v: UByteArray) : Value()
        class Obj(val v: List<Pair<Field, Value>>) : Value()
        class Arr(val entry: Field, val v: List<List<Pair<Field, Value>>>) : Value()
    }

    private fun bigEndian(v: Long, size: Int): UByteArray =
        UByteArray(size) { i -> ((v ushr ((size - 1 - i) * 8)) and 0xFF).toUByte() }

    private fun encodeValue(f: Field, value: Value): UByteArray = when (value) {
        is Value.U16 -> bigEndian(value.v.toLong(), 2)
        is Value.U32 -> bigEndian(value.v, 4)
        is Value.Drops -> {
            // A native drop amount: the "positive" bit is set and the
            // issued-currency bit stays clear.
            val v = value.v
            require(v >= 0L) { "a drop amount cannot be negative" }
            // Bit 62 is set and bit 63 stays clear. For example, 12 drops encodes as 40 00 00 00
            // 00 00 00 0C.
            bigEndian(v or 0x4000000000000000L, 8)
        }
        is Value.Blob -> vlPrefix(value.v.size) + value.v
        is Value.Account -> { require(value.v.size == 20) { "an account id is 20 bytes" }; vlPrefix(20) + value.v }
        is Value.Obj -> encodeObject(value.v) + OBJECT_END
        is Value.Arr -> {
            var out = UByteArray(0)
            // Each array entry is the entry field's header, the object's fields, then OBJECT_END.
            // The whole array closes with ARRAY_END.
            for (item in value.v) out += header(value.entry) + encodeObject(item) + OBJECT_END
            out + ARRAY_END
        }
    }

    /**
     * Encode a set of fields to serialized-object bytes (no array wrapper).
     *
     * Fields are sorted by (type, nth) - the canonical order - and each
     * emitted with its header.
     */
    fun encodeObject(fields: List<Pair<Field, Value>>): UByteArray {
        // The sort is stable, so duplicate fields keep their input order. Nested objects are
        // sorted too, because Obj and Arr values recurse through this function.
        val ordered = fields.sortedWith(compareBy({ it.first.type }, { it.first.nth }))
        var out = UByteArray(0)
        for ((f, v) in ordered) out += header(f) + encodeValue(f, v)
        return out
    }

    // ---------------------------------------------------------------------
    // Signing. The signed fields are encoded, prefixed with the *signing*
    // prefix "STX\0", and signed with Ed25519. Adding the resulting
    // TxnSignature and taking the first 32 bytes of
    // SHA-512("TXN\0" ‖ tx_blob) gives the transaction id.
    // ---------------------------------------------------------------------

    /** SHA-512-half: the first 32 bytes of SHA-512. */
    fun sha512Half(data: UByteArray): UByteArray = Hash.sha512(data).copyOfRange(0, 32)

    class Wallet private constructor(val entropy: UByteArray) {
        init {
            // The wallet spends the entropy directly, so it must be the wallet width.
            require(entropy.size == 16) { "an XRPL seed carries 16 bytes of entropy" }
        }

        // The payment key is derived from the seed. It can spend.
        val ed25519Seed: UByteArray = Hash.sha512(entropy).copyOfRange(0, 32)
        private val keyPair: SignatureKeyPair = Signature.seedKeypair(ed25519Seed)

        // The 0xED byte is prepended to the raw 32-byte Ed25519 key, giving a 33-byte
        // SigningPubKey. The account id hashes this prefixed form.
        val publicKey: UByteArray = ubyteArrayOf(0xEDu) + keyPair.publicKey
        val secretKey: UByteArray = keyPair.secretKey

        // A separate seed for the messaging identity, derived from the same
        // entropy under its own label.
        val identitySeed: UByteArray by lazy {
            // The label makes the hashed input differ from the payment-key derivation above, so
            // the two seeds are derived from different inputs.
            sha512Half(entropy + "alneza/identity".encodeToByteArray().toUByteArray())
        }

        // The account id and address controlled by the public key.
        val accountId: UByteArray by lazy { accountIdFor(publicKey) }
        val address: String by lazy { encodeAddress(accountId) }
        val seed: String by lazy {
            // The payload is the 3-byte prefix followed by 16 entropy bytes, 19 bytes in all.
            // fromSeed expects exactly this layout.
            base58Encode(UByteArray(PREFIX_ED_SEED.size) { PREFIX_ED_SEED[it].toUByte() } + entropy)
        }

        companion object {
            fun fromSeed(seed: String): Wallet {
                val raw = base58Decode(seed)
                // Ed25519 base58Check seed carries: flavour (3 bytes) ‖ 16-byte
                // entropy, for 19 bytes total.
                require(raw.size == PREFIX_ED_SEED.size + 16 &&
                    PREFIX_ED_SEED.indices.all { raw[it].toInt() == PREFIX_ED_SEED[it] }) {
                        "not an Ed25519 XRPL seed"
                }
                return Wallet(raw.copyOfRange(PREFIX_ED_SEED.size, raw.size))
            }

            fun generate(random: Random = SecureRandom): Wallet = Wallet(random.bytes(16))
        }
    }

    /**
     * A signed transaction.
     *
     * [blob] is the "tx_blob": the serialized fields *including* the
     * signature. [hash] is its id (SHA-512-half of the prefixed blob),
     * computed locally.
     */
    class Signed(val blob: UByteArray, val signature: UByteArray, val hash: UByteArray) {
        val blobHex: String get() = hex(blob)
        val hashHex: String get() = hex(hash)
    }

    /** Sign [fields] with [wallet]'s key, attaching SigningPubKey and TxnSignature. */
    fun signTransaction(fields: List<Pair<Field, Value>>, wallet: Wallet): Signed {
        // TxnSignature must never be part of the signed bytes, so fields that already carry one
        // are rejected.
        require(fields.none { it.first == Field.TxnSignature }) {
            "sign the transaction before its signature is attached"
        }
        // Any caller-supplied SigningPubKey is replaced by the wallet's own key. That key is
        // inside the signed bytes, so the signature commits to it.
        val withKey = fields.filterNot { it.first == Field.SigningPubKey } +
            (Field.SigningPubKey to Value.Blob(wallet.publicKey))
        val forSigning = PREFIX_SIGN + encodeObject(withKey)
        val sig = Signature.detached(forSigning, wallet.secretKey)
        val sealed = withKey + (Field.TxnSignature to Value.Blob(sig))
        val blob = encodeObject(sealed)
        // The id covers the full blob including the signature, under the "TXN\0" prefix, unlike
        // the "STX\0" bytes that were signed.
        val hash = sha512Half(PREFIX_HASH + blob)
        return Signed(blob, sig, hash)
    }

    /**
     * Each byte becomes two upper-case hex digits, e.g. 0x0A gives "0A".
     */
    fun hex(b: UByteArray): String = b.joinToString("") { it.toString(16).padStart(2, '0') }.uppercase()
}
