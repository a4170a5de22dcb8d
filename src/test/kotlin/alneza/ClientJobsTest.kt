/*
 * Drives Client end to end over the node StandIn starts: file transfer in parts, group membership
 * and rekeying, the tick schedule with its decoy budget, and operator announcements read from a
 * drop box. Each test funds fresh clients over a fresh pool. It then calls receive in the order
 * the key exchange needs, because a receive both reads what is waiting and sends the replies that
 * a later receive takes up.
 */
package alneza

import alneza.example.pay
import com.ionspin.kotlin.crypto.signature.Signature
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Files, groups, the background schedule and announcements, through Client over the stand-in node. */
class ClientJobsTest {
    private fun texts(got: List<Client.Received>) = got.map { it.asText }

    @Test
    fun `a file of several parts arrives whole, and an empty one is refused before anything is sent`() = runBlocking {
        val pool = StandIn.pool()
        val alice = StandIn.client(pool)
        val bob = StandIn.client(pool)
        bob.rotatePrekey(Clock.nowSeconds())
        // One full part plus 100 bytes, so the file needs two parts and the callback sees (1, 2)
        // and then (2, 2).
        val bytes = SecureRandom.bytes(FileTransfer.PART_BYTES + 100)
        val progress = mutableListOf<Pair<Int, Int>>()
        assertEquals(2, alice.sendFile(bob.address, "notes/report.bin", bytes) { done, of -> progress += done to of })
        assertEquals(listOf(1 to 2, 2 to 2), progress)
        // For this size the cost is two 8-chunk prices, one for each part.
        assertEquals(2 * Fees.priceDrops(8), FileTransfer.costDrops(bytes.size))
        assertEquals(2 * FileTransfer.SECONDS_PER_PART, FileTransfer.secondsFor(bytes.size))
        // File parts never show up as text: they come out only through drainFiles, which empties
        // its queue and keeps only the last path segment as the name.
        assertEquals(emptyList(), bob.receive())
        val file = bob.drainFiles().single()
        assertEquals("report.bin", file.name)
        assertEquals(alice.address, file.sender)
        assertContentEquals(bytes, file.bytes)
        assertTrue(bob.drainFiles().isEmpty())

        val balance = alice.balanceDrops()
        // An empty file is refused before anything is paid, so the balance is unchanged.
        assertFailsWith<FileTransfer.TooLarge> { alice.sendFile(bob.address, "empty", UByteArray(0)) }
        assertEquals(balance, alice.balanceDrops())
    }

    @Test
    fun `a group is joined, grows, and a removed member reads no new text`() = runBlocking {
        val pool = StandIn.pool()
        val (alice, bob, carol) = List(3) { StandIn.client(pool) }
        val gid = alice.createGroup(listOf(bob.address), "friends")
        bob.receive()          // joins and hands its key back
        alice.receive()
        alice.sendGroup(gid, "hello group")
        val got = bob.receive().single()
        assertEquals("hello group", got.asText)
        assertContentEquals(gid, got.groupId)
        assertEquals("friends", bob.groups.values.single().name)
        bob.sendGroup(gid, "hi alice")
        assertEquals(listOf("hi alice"), texts(alice.receive()))

        alice.addMembers(gid, listOf(carol.address))
        carol.receive()        // joins, and sends its key to every member
        bob.receive()          // takes carol's key and sends back its own
        alice.receive()
        carol.receive()
        bob.sendGroup(gid, "welcome carol")
        assertEquals(listOf("welcome carol"), texts(carol.receive()))

        alice.removeMember(gid, carol.address)
        bob.receive()          // takes the rekey and sends its new key
        alice.receive()
        alice.sendGroup(gid, "after carol")
        bob.sendGroup(gid, "bob after carol")
        assertEquals(listOf("after carol"), texts(bob.receive()))
        assertEquals(listOf("bob after carol"), texts(alice.receive()))
        // After the removal Carol's scan returns nothing at all, not even the texts she can no
        // longer open.
        assertEquals(emptyList(), carol.receive())

        // Bob loses alice's key; shareMyKey sends it again.
        bob.groups.values.single().others.clear()
        alice.shareMyKey(gid)
        bob.receive()
        alice.sendGroup(gid, "again")
        assertEquals(listOf("again"), texts(bob.receive()))
    }

    @Test
    fun `a member we could not reach on a rekey gets our new key when they answer`() = runBlocking {
        val pool = StandIn.pool()
        var down = false
        // The lambda reads down on every request, so setting it later fails only Alice's submits,
        // and only during her one receive.
        val alice = StandIn.client(pool, rpc = StandIn.flaky { down && "\"submit\"" in it })
        val (bob, carol, dave) = List(3) { StandIn.client(pool) }
        val gid = bob.createGroup(listOf(alice.address, carol.address, dave.address))
        alice.receive()        // joins and sends her key to every member
        bob.removeMember(gid, carol.address)
        down = true
        alice.receive()        // takes the rekey, but her new key reaches nobody
        down = false
        dave.receive()         // joins, takes the rekey and sends his new key
        alice.receive()        // answers dave with her new key
        dave.receive()
        alice.sendGroup(gid, "still here")
        // Dave can read this only if Alice's answer carried the key she made at the rekey, which
        // her failed sends never delivered.
        assertEquals(listOf("still here"), texts(dave.receive()))
    }

    @Test
    fun `group text scanned before its invitation is still read`() = runBlocking {
        // Alice first writes only to b1, so the invitation lands there; she then switches to b2
        // for the text, while Bob's pool lists b2 before b1.
        val (b1, b2) = StandIn.pool()
        val alice = StandIn.client(listOf(b1))
        val bob = StandIn.client(listOf(b2, b1))
        val gid = alice.createGroup(listOf(bob.address), "g")
        // Writing settings.values directly swaps the pool without any signed announcement.
        alice.settings.values = alice.settings.values + ("pool" to listOf(b2))
        alice.sendGroup(gid, "right away")
        // single() also shows that the invitation itself yields no message.
        val got = bob.receive().single()
        assertEquals("right away", got.asText)
        assertContentEquals(gid, got.groupId)
    }

    @Test
    fun `tick rotates the prekey first, then runs what is due, and decoys keep to their budget`() = runBlocking {
        val pool = StandIn.pool()
        val c = StandIn.client(pool, scheduler = Scheduler(budget = DecoyBudget(perDayDrops = 100_000)))
        val now = Clock.nowSeconds().toDouble()
        // The first tick finds no prekey yet and does only the rotation, after which the ring is
        // not due.
        assertEquals(listOf("rotate_prekey"), c.tick(now))
        assertFalse(c.ring.due(now.toLong()))
        c.scheduler.nextDecoy = now
        val balance = c.balanceDrops()
        // An hour later the scan, the announcement check and the forced decoy all run, in that
        // order.
        assertEquals(listOf("scan", "check_announcements", "send_decoy"), c.tick(now + 3600))
        val spent = c.scheduler.budget.spentToday
        assertTrue(spent >= Fees.priceDrops(2))
        // The balance falls by more than the budget records, since the decoy also pays its network
        // fee.
        assertTrue(c.balanceDrops() < balance - spent)

        // Past the day's budget, or below the reserve kept for real messages: no decoy.
        for ((drops, budget) in listOf(100_000_000L to DecoyBudget(perDayDrops = 1), 1_100_000L to DecoyBudget())) {
            val held = StandIn.client(pool, drops, Scheduler(budget = budget))
            // This first tick does the rotation, so the next tick reports only the jobs that are
            // due.
            held.tick(now)
            held.scheduler.nextDecoy = now
            assertFalse("send_decoy" in held.tick(now + 1))
        }
        assertEquals(Schedule.REPLY_SCAN_S, Schedule.scanIntervalS(expectingReply = true, foreground = true))
        assertEquals(Schedule.FOREGROUND_SCAN_S, Schedule.scanIntervalS(expectingReply = false, foreground = true))
        // In the background with no reply expected there is no timed scan, and the interval is
        // null.
        assertNull(Schedule.scanIntervalS(expectingReply = false, foreground = false))
    }

    @Test
    fun `an announcement published by the operator is adopted only under the pinned key`() = runBlocking {
        val pool = StandIn.pool()
        val c = StandIn.client(pool)
        val operator = StandIn.fund()
        val key = SecureRandom.bytes(32)
        val now = Clock.nowSeconds()
        // An announcement travels as the memo of a payment to a drop box, with the hex of
        // Announce.MEMO_TYPE as the memo type.
        suspend fun publish(blob: UByteArray) = assertTrue(pay(StandIn.rpc, operator, pool[0], 500,
            Xrpl.hex(Announce.MEMO_TYPE.encodeToByteArray().toUByteArray()), Xrpl.hex(blob)).accepted)
        c.start(now.toDouble())
        try {
            // pinnedPublicKey is shared by every test, so the finally block resets it even when an
            // assertion fails.
            Announce.pinnedPublicKey = Signature.seedKeypair(key).publicKey
            publish(Announce.sign(mapOf("scan_interval_s" to 900), 1, SecureRandom.bytes(32), 86_400, now))
            // A blob signed by a random seed is refused, and the scan interval keeps its default
            // of 300.
            assertFalse(c.refreshSettings(now))
            assertEquals(300, c.scheduler.scanIntervalS)
            // Serial 1 can be used again because the earlier blob was never adopted.
            publish(Announce.sign(mapOf("scan_interval_s" to 600), 1, key, 86_400, now))
            assertTrue(c.refreshSettings(now))
            assertEquals(600, c.scheduler.scanIntervalS)
            assertEquals(1, c.settings.serial)
        } finally {
            Announce.pinnedPublicKey = UByteArray(32)
        }
    }
}
