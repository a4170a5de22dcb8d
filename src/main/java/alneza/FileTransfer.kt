package alneza

import com.ionspin.kotlin.crypto.hash.Hash

/**
 * Send a file, anything binary, as a series of messages.
 * A file is split into numbered parts and pasted back in any order.
 *
 * Each part repeats what the whole file needs, its name, its size, its
 * checksum, so the part that arrives first does not have to be the first
 * one: the file is assembled from whatever is there and proved against the
 * checksum before it is handed over. A file that will not match is never
 * returned.
 */
object FileTransfer {

    const val HEADER = 16 + 2 + 2 + 4 + 32 + 1 + 64 // id, i, n, size, sha, namelen, name

    const val ID_LEN = 16

    const val NAME_LEN = 64

    const val SECONDS_PER_PART = 4

    /** What one message can carry once the wire envelope is costed. */
    val PART_BYTES = Wire.MAX_PLAINTEXT - 1 - HEADER

    /** Larger than this is refused before a byte is split. */
    const val MAX_BYTES = 100_000

    /** The most parts a file can be split into. */
    val MAX_PARTS = (MAX_BYTES + PART_BYTES - 1) / PART_BYTES

    /** What a file costs to send, and how long it takes to land. */
    fun costDrops(size: Int): Int = partsFor(size) * Fees.priceDrops(Wire.MAX_CHUNKS)
    fun secondsFor(size: Int): Int = partsFor(size) * SECONDS_PER_PART

    /**
     * Ceiling division: 2 × PART_BYTES + 1 bytes takes 3 parts; zero or less takes none.
     */
    fun partsFor(size: Int): Int =
        if (size <= 0) 0 else (size + PART_BYTES - 1) / PART_BYTES

    /**
     * Split [bytes] into parts.
     */
    fun split(name: String, bytes: UByteArray, random: Random = SecureRandom): List<Part> {
        if (bytes.isEmpty()) throw TooLarge("that file is empty")
        if (bytes.size > MAX_BYTES) {
            throw TooLarge("that file is ${bytes.size} bytes; the limit is $MAX_BYTES")
        }

        // The random id keeps parts of different files apart in join.
        val id = random.bytes(ID_LEN)
        val sha = Hash.sha256(bytes)
        val safeName = fitName(name)
        val count = partsFor(bytes.size)

        return (0 until count).map { i ->
            val from = i * PART_BYTES
            val to = minOf(from + PART_BYTES, bytes.size)
            Part(id, i, count, bytes.size, sha, safeName, bytes.copyOfRange(from, to))
        }
    }

    /** One part as bytes. */
    fun encode(p: Part): UByteArray {
        val name = p.name.encodeToByteArray().toUByteArray()
        require(name.size <= NAME_LEN) { "name too long after fitting" }
        return p.fileId +
            be16(p.index) + be16(p.count) + be32(p.totalBytes) + p.sha256 +
            ubyteArrayOf(name.size.toUByte()) + name + UByteArray(NAME_LEN - name.size) + p.body
    }

    fun decode(blob: UByteArray): Part {
        // Every part carries at least one body byte, and split never makes an empty one.
        require(blob.size > HEADER) { "not a file part" }
        val id = blob.copyOfRange(0, ID_LEN)
        val i = readBe16(blob, 16)
        val n = readBe16(blob, 18)
        val total = readBe32(blob, 20)
        val sha = blob.copyOfRange(24, 56)
        require(n in 1..MAX_PARTS) { "implausible part count $n" }
        require(i in 0 until n) { "part $i of $n" }
        require(total in 1..MAX_BYTES) { "implausible file size $total" }
        // The byte reads as 0..255, so only the upper bound needs checking; the name area is
        // always 64 bytes wide, which is why the body starts at HEADER.
        val nameLen = blob[56].toInt()
        require(nameLen <= NAME_LEN) { "bad name length" }
        val name = blob.copyOfRange(57, 57 + nameLen).toByteArray().decodeToString()
        val body = blob.copyOfRange(HEADER, blob.size)
        return Part(id, i, n, total, sha, name, body)
    }

    /**
     * Put parts back together. Null while anything is still missing, which
     * is the normal state mid-flight. Throws on a file that is not what its
     * parts claim.
     */
    fun join(parts: Collection<Part>): UByteArray? {
        if (parts.isEmpty()) return null
        val first = parts.first()
        // Only parts with the first part's id are used, so parts of other files in the collection
        // are ignored; a repeated index keeps the last copy.
        val grouped = parts.filter { it.fileId.contentEquals(first.fileId) }.associateBy { it.index }
        if (grouped.size < first.count) return null

        var bytes = ubyteArrayOf()
        for (i in 0 until first.count) {
            bytes += grouped[i]?.body ?: return null
        }
        // The size is checked before the checksum so a short or long result gets its own message.
        if (bytes.size != first.totalBytes) {
            throw TooLarge("reassembled ${bytes.size} bytes, expected ${first.totalBytes}")
        }
        if (!Hash.sha256(bytes).contentEquals(first.sha256)) {
            throw TooLarge("the file did not match its checksum")
        }
        return bytes
    }

    /** A name short enough to carry, keeping its extension. */
    fun fitName(name: String): String {
        // Keep only the last path segment.
        val bare = name.substringAfterLast('/').substringAfterLast('\\')
            .replace('\u0000', '_').trim()
        val base = bare.ifBlank { "file" }
        if (base.encodeToByteArray().size <= NAME_LEN) return base

        val dot = base.lastIndexOf('.')
        // The extension is kept only if it is at most 10 characters with the dot and the dot is
        // not leading, so ".profile" counts as a stem.
        val ext = if (dot > 0 && base.length - dot <= 10) base.substring(dot) else ""
        var stem = base.substring(0, if (dot > 0) dot else base.length)
        // Trims by characters but measures UTF-8 bytes, since the name field holds 64 bytes, not
        // 64 characters.
        while ((stem + ext).encodeToByteArray().size > NAME_LEN && stem.isNotEmpty()) {
            stem = stem.dropLast(1)
        }
        return (stem + ext).ifBlank { "file" }
    }

    /** One part of a file. */
    class Part(
        val fileId: UByteArray,
        val index: Int,
        val count: Int,
        val totalBytes: Int,
        val sha256: UByteArray,
        val name: String,
        val body: UByteArray,
    )

    class TooLarge(message: String) : Exception(message)
}

private fun be16(v: Int) = ubyteArrayOf(((v shr 8) and 0xff).toUByte(), (v and 0xff).toUByte())
private fun be32(v: Int) = ubyteArrayOf(
    ((v shr 24) and 0xff).toUByte(), ((v shr 16) and 0xff).toUByte(), ((v shr 8) and 0xff).toUByte(), (v and 0xff).toUByte(),
)

private fun readBe16(b: UByteArray, at: Int) = (b[at].toInt() shl 8) or b[at + 1].toInt()
/**
 * A top bit set reads as a negative Int, which the size check in decode rejects.
 */
private fun readBe32(b: UByteArray, at: Int) = (b[at].toInt() shl 24) or (b[at + 1].toInt() shl 16) or
    (b[at + 2].toInt() shl 8) or b[at + 3].toInt()
