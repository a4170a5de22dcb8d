package alneza

import kotlin.math.ln
import kotlin.math.max

/**
 * Scheduling constants and the random draws used by [Scheduler].
 */
object Schedule {
    const val SCAN = "scan"                                   // pull my inbox for new messages
    const val CHECK_ANNOUNCEMENTS = "check_announcements"     // discover peers' contacts / prekeys
    const val SEND_DECOY = "send_decoy"                       // send a cover (decoy) message
    const val ROTATE_PREKEY = "rotate_prekey"                 // signed-prekey rotation

    const val FOREGROUND_SCAN_S: Double = 6.0                 // poll cadence while the chat is on screen
    const val REPLY_SCAN_S: Double = 3.0                      // faster poll while a reply is expected
    const val FIRST_ANNOUNCE_S: Double = 45.0                 // first announcement check after start
    const val ANNOUNCE_INTERVAL_S: Double = 21600.0           // re-check every six hours
    const val JITTER: Double = 0.4                            // ±40% jitter so ticks aren't synchronized

    const val DAY_S: Double = 86400.0                         // seconds per day
    const val DECOY_DROPS_PER_DAY: Int = 10_000                // decoy drop budget per day
    const val REAL_MESSAGE_RESERVE_DROPS: Int = 200_000        // balance kept for real messages

    /** Scan interval: the reply cadence while a reply is expected, the foreground cadence while on
     *  screen, null otherwise. */
    fun scanIntervalS(expectingReply: Boolean, foreground: Boolean): Double? {
        if (expectingReply) return REPLY_SCAN_S
        if (foreground) return FOREGROUND_SCAN_S
        return null
    }

    /** Uniform jitter around [seconds] by ±[frac], drawn as rand*2-1 so the result falls in
     *  [seconds*(1-frac), seconds*(1+frac)]. */
    fun jitter(seconds: Double, frac: Double = JITTER, random: Random = SecureRandom): Double {
        val u = random.nextDouble() * 2.0 - 1.0
        return seconds * (1.0 + frac * u)
    }

    /** Exponential inter-arrival gap (seconds) to the next decoy send so the process is Poisson and
     *  unfingerprintable, at a rate that holds [perDayDrops]. [typicalCost] is the typical drop cost
     *  of one decoy. The draw is memoryless: the elapsed delay has no periodicity for an observer to
     *  read. */
    fun nextDecoyGap(perDayDrops: Int, typicalCost: Int, random: Random = SecureRandom): Double {
        // Keep at least one attempt per day so decoy cover never disappears just because the
        // budget was set too low.
        val sendsPerDay = max(1.0, perDayDrops.toDouble() / maxOf(1, typicalCost))
        val lambda = sendsPerDay / DAY_S               // sends per real second
        // Inverse-CDF exponential sample; clamp u away from 1.0 so log(1-u) stays finite.
        var u = random.nextDouble()
        if (u >= 1.0) u = 0.9999999999
        return -ln(1.0 - u) / lambda
    }
}
