/*
 * Checks how Settings adopts or refuses signed announcements: Announce.sign builds each blob under
 * a fixed seed, and apply or adoptNewest checks it against that seed's public key at a fixed time.
 * Each test builds its own Settings, so a serial adopted in one test never carries into the other.
 */
package alneza

import com.ionspin.kotlin.crypto.signature.Signature
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll

/** The rules by which a signed announcement is adopted or refused. */
class AnnounceTest {
    companion object {
        /**
         * JUnit runs this static method before any instance exists, so crypto is ready before the
         * fields below generate wallets.
         */
        @JvmStatic @BeforeAll
        fun init() = runBlocking { Crypto.initAndWait() }
    }

    private val key = UByteArray(32) { it.toUByte() }
    private val publicKey get() = Signature.seedKeypair(key).publicKey
    private val now = 1_800_000_000L
    private val pool = List(2) { Xrpl.Wallet.generate().address }

    private fun settings() = Settings(Config.DEFAULTS + ("pool" to pool))
    private fun signed(payload: Map<String, Any?>, serial: Int = 1, with: UByteArray = key) =
        Announce.sign(payload, serial, with, 86_400, now)

    @Test
    fun `a verified announcement is applied and the newest one wins`() {
        val s = settings()
        val newPool = List(3) { Xrpl.Wallet.generate().address }
        // Only the serial-2 blob's values end up applied: scan_interval_s stays at the default 300
        // although the serial-1 blob set 600, and priceDrops(2) now gives the new min_drops of
        // 700.
        assertEquals(1, s.adoptNewest(listOf(signed(mapOf("scan_interval_s" to 600), 1),
            signed(mapOf("min_drops" to 700, "pool" to newPool), 2)), publicKey, now))
        assertEquals(2, s.serial)
        assertEquals(700, s.priceDrops(2))
        assertEquals(newPool, s.pool)
        assertEquals(300, s.int("scan_interval_s"))
    }

    @Test
    fun `a wrong key, a replay, an out-of-range value, a one-address pool and no pinned key are refused`() {
        val s = settings()
        assertTrue(s.apply(signed(mapOf("scan_interval_s" to 600)), publicKey, now))
        val before = s.values
        val refused = listOf(
            signed(mapOf("scan_interval_s" to 900), 2, UByteArray(32) { 7u }) to publicKey,
            signed(mapOf("scan_interval_s" to 900), 1) to publicKey,
            signed(mapOf("scan_interval_s" to 5), 2) to publicKey,
            signed(mapOf("pool" to pool.take(1)), 2) to publicKey,
            signed(mapOf("prekey_min_days" to 9, "prekey_max_days" to 3), 2) to publicKey,
            signed(mapOf("scan_interval_s" to 900), 2) to null,
        )
        // None of these is adopted, so serial 2 stays unused and each later entry is refused for
        // its own reason rather than as a replay.
        for ((blob, pub) in refused) assertFalse(s.apply(blob, pub, now))
        assertEquals(before, s.values)
        assertEquals(1, s.serial)
    }
}
