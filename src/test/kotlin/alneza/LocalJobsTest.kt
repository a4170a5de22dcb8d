/*
 * Checks the parts that run without a node: wallet and identity derivation, envelopes and
 * chunking, prices, stored history and groups, update metadata and scanned addresses. Each test
 * builds its own keys from fresh seeds or fixed inputs, so no test depends on another's state.
 */
package alneza

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll

/** The jobs that need no node: account, prices, history, group registry, updates, scanned addresses. */
class LocalJobsTest {
    companion object {
        /**
         * Runs before any test, so Crypto is ready for every key and wallet below.
         */
        @JvmStatic @BeforeAll
        fun init() = runBlocking { Crypto.initAndWait() }
    }

    @Test
    fun `a wallet restores from its seed, derives the ledger's address, and its identity is stable`() {
        assertTrue(Crypto.isReady())
        val w = Xrpl.Wallet.generate()
        assertEquals(w.address, Xrpl.Wallet.fromSeed(w.seed).address)
        // The identity seed comes from the wallet seed, so restoring the wallet restores the same
        // message key.
        assertContentEquals(Crypto.Identity.fromSeed(w.identitySeed).messageKey,
            Crypto.Identity.fromSeed(Xrpl.Wallet.fromSeed(w.seed).identitySeed).messageKey)
        // The address the ledger derives for this seed (SHA-256, RIPEMD-160, base58Check).
        assertEquals("r35UiV98NpVcadYpiX98zaU9tsCZRRNadk", Xrpl.Wallet.fromSeed("sEd7chRpLg7q5PiEwiYetEEsjnY7Eg6").address)
    }

    @Test
    fun `an envelope opens only for its recipient, whole and untouched`() {
        val (alice, bob, carol) = List(3) { Crypto.Identity.fromSeed(SecureRandom.bytes(32)) }
        val text = "x".repeat(1000).encodeToByteArray().toUByteArray()
        // Alice seals the text to Bob's message key without a prekey, binding it to the sender
        // address rA and the receiver address rB.
        val built = Wire.buildEnvelope(alice, bob.messageKey, null, Sealed.NO_PREKEY, text, "rA", "rB")
        assertTrue(Wire.isForMe(built.envelope, bob, alice.messageKey))
        assertFalse(Wire.isForMe(built.envelope, carol, alice.messageKey))
        val chunks = Wire.chunk(built.envelope, built.msgId)
        // Chunks may arrive in any order: even reversed, they reassemble and open to the original
        // 1000 bytes.
        assertContentEquals(text, Wire.openEnvelope(bob, alice.messageKey, null, Wire.dechunk(chunks.reversed()), "rA", "rB"))
        assertFailsWith<IllegalArgumentException> { Wire.dechunk(chunks.drop(1)) }
        // Overwriting bytes 10 and 11 of every chunk makes dechunk treat the chunks as NotOurs, an
        // error separate from the one for a missing chunk.
        assertFailsWith<Wire.NotOurs> { Wire.dechunk(chunks.map { it.copyOf().also { c -> c[10] = 0xFFu; c[11] = 0xFFu } }) }
        // Naming rC as the receiver makes the open fail, so the addresses are part of what is
        // checked.
        assertFails { Wire.openEnvelope(bob, alice.messageKey, null, built.envelope, "rA", "rC") }
        val tampered = built.envelope.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1u).toUByte() }
        assertFails { Wire.openEnvelope(bob, alice.messageKey, null, tampered, "rA", "rB") }
        assertFailsWith<IllegalArgumentException> { Crypto.pad(UByteArray(Wire.MAX_PLAINTEXT + 1)) }
    }

    @Test
    fun `prices follow the chunk count and the split adds up`() {
        val (total, parts) = Fees.quote(3)
        assertEquals(2_833, total)
        // The three-chunk total of 2,833 drops splits into parts that add up exactly, none of them
        // below one drop.
        assertEquals(total, parts.sum())
        assertTrue(parts.all { it >= 1 })
        assertEquals(Fees.priceDrops(5), Settings().priceDrops(5))
        // priceDrops(n) is min_drops plus per_extra_chunk_drops for each chunk beyond two, here 10
        // + 2 × 3 = 16 for five chunks; a single chunk is refused.
        assertEquals(10 + 2 * 3, Settings(Config.DEFAULTS + mapOf("min_drops" to 10, "per_extra_chunk_drops" to 2)).priceDrops(5))
        assertFailsWith<IllegalArgumentException> { Settings().priceDrops(1) }
    }

    @Test
    fun `history keeps the last three a side, in ledger order, and survives separators in text`() {
        val mine = (1..5).map { History.StoredMessage("me $it", true, it * 10L) }
        val theirs = listOf(History.StoredMessage("a\u001fb\u001ec\u001dd\\r", false, 15L), History.StoredMessage("pending", false, 0L))
        val back = History.decode(History.encode(listOf(History.Conversation("rAddress", mine + theirs))))
        assertEquals("rAddress", back.single().address)
        // Only the last three of mine (30, 40, 50) are kept, and the pending message at ledger
        // index 0 does not come back. The rest return in ledger order with their separator
        // characters intact.
        assertEquals(listOf("a\u001fb\u001ec\u001dd\\r", "me 3", "me 4", "me 5"), back.single().messages.map { it.text })
        assertEquals(listOf(15L, 30L, 40L, 50L), back.single().messages.map { it.ledgerIndex })
    }

    @Test
    fun `a stored group decodes, still talks to its members, and merge keeps the higher chain`() {
        val alice = Crypto.Identity.fromSeed(SecureRandom.bytes(32))
        val bob = Crypto.Identity.fromSeed(SecureRandom.bytes(32))
        val a = Groups.Group.create(alice.messageKey, setOf("rAlice", "rBob"), name = "team\u001etalk")
        val b = Groups.Group.join(a.invitation(), bob.messageKey)
        a.accept(b.invitation())
        val restored = GroupStore.decode(GroupStore.encode(listOf(a))).single()
        assertEquals("team\u001etalk", restored.name)
        assertEquals(setOf("rAlice", "rBob"), restored.members)
        // The restored group still holds its keys: it writes to Bob's group and reads Bob's reply.
        val out = Wire.buildGroupEnvelope(restored, "hi".encodeToByteArray().toUByteArray(), "rAlice")
        assertEquals("hi", Wire.openGroupEnvelope(b, out.envelope, "rAlice").toByteArray().decodeToString())
        val back = Wire.buildGroupEnvelope(b, "yo".encodeToByteArray().toUByteArray(), "rBob")
        assertEquals("yo", Wire.openGroupEnvelope(restored, back.envelope, "rBob").toByteArray().decodeToString())

        // live is keyed by the hex group id, which is the form merge is given.
        val live = mutableMapOf(Groups.hexOf(a.groupId) to a)
        val older = GroupStore.decode(GroupStore.encode(listOf(a))).single()
        repeat(2) { a.encryptKey() }
        GroupStore.merge(live, listOf(older))
        assertEquals(2, a.mine.n)
        val newer = GroupStore.decode(GroupStore.encode(listOf(a))).single()
        repeat(3) { newer.encryptKey() }
        GroupStore.merge(live, listOf(newer))
        // Two encryptKey calls bring a to 2, and merging the older snapshot does not pull it back.
        // The newer snapshot, three steps further at 5, replaces it, and the change shows on a
        // itself.
        assertEquals(5, a.mine.n)
    }

    @Test
    fun `updates parse, compare and check the published hash`() {
        val bytes = "apk".encodeToByteArray()
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
        // version_code is given as a string, and the hash is in upper case with whitespace around
        // it; a lowercased copy still matches.
        val info = Updates.parse("""{"version_code":"12","version_name":"1.2","sha256":" $sha\n"}""")
        assertTrue(Updates.isNewer(11, info))
        assertFalse(Updates.isNewer(12, info))
        assertTrue(Updates.matchesPublishedHash(bytes, info.sha256.lowercase()))
        assertFalse(Updates.matchesPublishedHash("apk2".encodeToByteArray(), info.sha256))
        // Info with no sha256 never matches. Input that is not an object, or that lacks
        // version_code, throws NotUnderstood.
        assertFalse(Updates.matchesPublishedHash(bytes, Updates.parse("""{"version_code":13}""").sha256))
        assertFailsWith<Updates.NotUnderstood> { Updates.parse("[1]") }
        assertFailsWith<Updates.NotUnderstood> { Updates.parse("""{"version_name":"1.2"}""") }
    }

    @Test
    fun `a scanned address is read from bare text and URIs, and a mistyped one is refused`() {
        val address = Xrpl.Wallet.generate().address
        assertEquals(address, Xrpl.parseScannedAddress(" $address "))
        assertEquals(address, Xrpl.parseScannedAddress("xrpl:$address?amount=1"))
        assertEquals(address, Xrpl.parseScannedAddress("RIPPLE:$address&dt=3"))
        // Changing the character at index 10 breaks the address checksum, so the address is
        // refused rather than read as a different one.
        val typo = address.substring(0, 10) + (if (address[10] == 'a') 'b' else 'a') + address.substring(11)
        assertNull(Xrpl.parseScannedAddress(typo))
        assertNull(Xrpl.parseScannedAddress("hello"))
    }
}
