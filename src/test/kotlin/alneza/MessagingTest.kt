package alneza

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Identity, prekeys, sending, receiving, balance and delivery checks, through Client over the stand-in node. */
class MessagingTest {
    private val rpc = StandIn.rpc

    @Test
    fun `a published identity is read back from the ledger`() = runBlocking {
        val alice = StandIn.client(StandIn.pool())
        assertContentEquals(alice.identity.messageKey, Ledger.fetchIdentity(rpc, alice.address))
    }

    @Test
    fun `texts sent after the receiver rotated its prekey arrive once, in ledger order`() = runBlocking {
        val pool = StandIn.pool()
        val alice = StandIn.client(pool)
        val bob = StandIn.client(pool)
        assertTrue(bob.rotatePrekey(Clock.nowSeconds()).accepted)
        alice.send(bob.address, "first")
        alice.send(bob.address, "second")
        val got = bob.receive()
        assertEquals(listOf("first", "second"), got.map { it.asText })
        assertEquals(alice.address, got[0].sender)
        assertTrue(got[0].ledgerIndex < got[1].ledgerIndex)
        assertEquals("2 new messages", Client.describeScan(got.size, bob.pending.size, bob.unresolvedSenders.size))
        // A later scan, or one that starts over, delivers nothing again.
        assertEquals(emptyList(), bob.receive())
        bob.scanState = Ledger.ScanState()
        assertEquals(emptyList(), bob.receive())
        assertEquals(2, bob.inbox.size)
        assertTrue(bob.drainUnreadable().isEmpty())
    }

    @Test
    fun `a message from an address with no published key is not delivered, and the scan says why`() = runBlocking {
        val pool = StandIn.pool()
        val stranger = StandIn.client(pool, publish = false)
        val bob = StandIn.client(pool)
        stranger.send(bob.address, "who am I")
        assertEquals(emptyList(), bob.receive())
        assertEquals(setOf(stranger.address), bob.unresolvedSenders)
        assertEquals("nothing new, 1 from an address we could not identify",
            Client.describeScan(0, bob.pending.size, bob.unresolvedSenders.size))
    }

    @Test
    fun `a send costs its price and fee, and its hash is validated in a ledger`() = runBlocking {
        val pool = StandIn.pool()
        val alice = StandIn.client(pool)
        val bob = StandIn.client(pool)
        val before = alice.balanceDrops()
        val sent = alice.send(bob.address, "counted")
        assertEquals(before - sent.priceDrops - sent.feeDrops, alice.balanceDrops())
        assertEquals(sent.priceDrops, sent.amounts.sum())
        val ledger = assertNotNull(Ledger.validatedAt(rpc, sent.hash))
        assertEquals(Ledger.currentLedger(rpc) - 1, ledger)
        assertTrue(Ledger.isValidated(rpc, sent.hash))
        assertNull(Ledger.validatedAt(rpc, "00".repeat(32)))
        assertTrue(Ledger.batchEnabled(rpc))
        assertEquals(Long.MAX_VALUE, Ledger.displayOrder(0))
    }
}
