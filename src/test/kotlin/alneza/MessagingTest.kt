/*
 * Sends and scans real transactions through Client over the node StandIn starts. It checks what
 * reaches the receiver, what is held back and why, and what each send costs. Flaky transports fail
 * chosen requests, to show that a network error leaves the message for a later scan or the
 * sequence number for the next transaction, and loses neither.
 */
package alneza

import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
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
        // The key read from the ledger by address equals the one the client published.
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
        // Both texts arrive in one scan, and the one sent first has the lower ledger index.
        assertTrue(got[0].ledgerIndex < got[1].ledgerIndex)
        assertEquals("2 new messages", Client.describeScan(got.size, bob.pending.size, bob.unresolvedSenders.size))
        // A later scan, or one that starts over, delivers nothing again.
        assertEquals(emptyList(), bob.receive())
        // A fresh ScanState rereads the boxes from the start, yet nothing is delivered twice and
        // the inbox still holds two messages.
        bob.scanState = Ledger.ScanState()
        assertEquals(emptyList(), bob.receive())
        assertEquals(2, bob.inbox.size)
        assertTrue(bob.drainUnreadable().isEmpty())
    }

    @Test
    fun `a text is sealed to the newest prekey, and one the receiver cannot open is reported`() = runBlocking {
        val pool = StandIn.pool()
        val alice = StandIn.client(pool)
        var down: String? = null
        // The quoted method name in the JSON body selects which requests fail; while down is null,
        // every request goes through.
        val bob = StandIn.client(pool, rpc = StandIn.flaky { down != null && "\"$down\"" in it })
        bob.rotatePrekey(Clock.nowSeconds() - 100)
        // A rotation whose submit or fee request fails leaves its sequence number to the next one.
        for (method in listOf("submit", "fee")) {
            down = method
            assertFailsWith<ConnectException> { bob.rotatePrekey(Clock.nowSeconds() - 50) }
        }
        down = null
        // APPLIED here shows that the failed rotations left no gap in Bob's sequence numbers.
        assertEquals(Ledger.Outcome.APPLIED, bob.rotatePrekey(Clock.nowSeconds()).outcome)
        val newest = bob.ring.keys.keys.last()
        // Clearing the ring drops every prekey Bob could open with, while Alice still seals to the
        // newest one on the ledger.
        bob.ring.keys.clear()
        alice.send(bob.address, "sealed")
        assertEquals(emptyList(), bob.receive())
        val unreadable = bob.drainUnreadable().single()
        // The unreadable entry names the prekey id the text was sealed to and the address that
        // sent it.
        assertEquals(newest, unreadable.prekeyId)
        assertEquals(alice.address, unreadable.sender)
        assertTrue("would not open" in bob.lastFailure)
    }

    @Test
    fun `a scan pages through each box and resumes where it stopped`() = runBlocking {
        val pool = StandIn.pool()
        val alice = StandIn.client(pool)
        val bob = StandIn.client(pool)
        val chunks = alice.send(bob.address, "one").chunks + alice.send(bob.address, "two").chunks
        // A page size of 1 forces one request per transaction, and the scan still returns every
        // chunk of both sends.
        val (all, state) = Ledger.scanBoxes(rpc, pool, page = 1)
        assertEquals(chunks, all.size)
        // Resuming from the returned state finds nothing new.
        assertEquals(emptyList(), Ledger.scanBoxes(rpc, pool, state).first)
        // A scan cut short by its page budget repeats only its edge ledger next time.
        val (first, cut) = Ledger.scanBoxes(rpc, pool, page = 1, maxPages = 1)
        val rest = Ledger.scanBoxes(rpc, pool, cut).first
        assertEquals(all.map { it.txHash }.toSet(), (first + rest).map { it.txHash }.toSet())
        // Together the two scans cover every transaction, yet fewer than twice the chunks come
        // back, so only a few transactions are read twice.
        assertTrue(first.size + rest.size < 2 * chunks)
    }

    @Test
    fun `a message from an address with no published key is not delivered, and the scan says why`() = runBlocking {
        val pool = StandIn.pool()
        val stranger = StandIn.client(pool, publish = false)
        val bob = StandIn.client(pool)
        stranger.send(bob.address, "who am I")
        assertEquals(emptyList(), bob.receive())
        // The sender with no published key is recorded here rather than dropped without a trace.
        assertEquals(setOf(stranger.address), bob.unresolvedSenders)
        assertEquals("nothing new, 1 from an address we could not identify",
            Client.describeScan(0, bob.pending.size, bob.unresolvedSenders.size))

        // A network error while fetching the sender's key keeps the message for a later scan.
        val alice = StandIn.client(pool)
        alice.send(bob.address, "after a blip")
        var down = true
        // A second Client with Bob's keys and settings, whose transport fails only the
        // account_info lookups for Alice.
        val again = Client(bob.identity, bob.wallet, StandIn.flaky { down && "account_info" in it && alice.address in it }, bob.settings)
        assertEquals(emptyList(), again.receive())
        down = false
        // Once the lookup works again, the held message is delivered.
        assertEquals(listOf("after a blip"), again.receive().map { it.asText })
    }

    @Test
    fun `sending needs the recipient's published key and a pool of drop boxes`() = runBlocking {
        val pool = StandIn.pool()
        val alice = StandIn.client(pool)
        val silent = StandIn.client(pool, publish = false)
        assertFailsWith<IllegalArgumentException> { alice.send(silent.address, "hello?") }
        assertNull(Ledger.fetchIdentity(rpc, silent.address))
        // A funded address with no identity gives null, while an address that was never funded
        // makes the node return an error.
        assertFailsWith<Ledger.RpcError> { Ledger.fetchIdentity(rpc, Xrpl.Wallet.generate().address) }
        // Built without settings, this client has an empty pool, so send refuses with the message
        // below.
        val noBoxes = Client(alice.identity, alice.wallet, rpc)
        assertEquals("no drop boxes configured", assertFailsWith<IllegalArgumentException> { noBoxes.send(alice.address, "x") }.message)
    }

    @Test
    fun `a send costs its price and fee, and its hash is validated in a ledger`() = runBlocking {
        val pool = StandIn.pool()
        val alice = StandIn.client(pool)
        val bob = StandIn.client(pool)
        val before = alice.balanceDrops()
        val sent = alice.send(bob.address, "counted")
        // A send takes its price plus the network fee, and the price is split into the amounts
        // actually paid.
        assertEquals(before - sent.priceDrops - sent.feeDrops, alice.balanceDrops())
        assertEquals(sent.priceDrops, sent.amounts.sum())
        val ledger = assertNotNull(Ledger.validatedAt(rpc, sent.hash))
        // The send is validated in the ledger just before the current one.
        assertEquals(Ledger.currentLedger(rpc) - 1, ledger)
        assertTrue(Ledger.isValidated(rpc, sent.hash))
        assertNull(Ledger.validatedAt(rpc, "00".repeat(32)))
        assertTrue(Ledger.batchEnabled(rpc))
        // Ledger index 0 maps to the largest Long, so an ascending sort puts such messages last.
        assertEquals(Long.MAX_VALUE, Ledger.displayOrder(0))
    }
}
