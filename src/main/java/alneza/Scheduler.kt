package alneza

/**
 * Wall-clock scheduler: at each wake it decides which of scan, announcement check, prekey rotation
 * and decoy send are due, and draws their next times.
 */
class Scheduler(
    var scanIntervalS: Int = 300,
    val budget: DecoyBudget = DecoyBudget(),
    var nextScan: Double = 0.0,
    var nextDecoy: Double = 0.0,
    var nextAnnounce: Double = 0.0,
    val random: Random = SecureRandom
) {
    fun expectedDecoyCost(): Int = Fees.priceDrops(Fees.decoyChunkCount(random))

    /** Opt-in: first announce soon (discoverable quickly, not only at a multi-hour boundary), scan
     *  per cadence, and the first decoy after an exponential gap (not at opt-in). */
    fun start(now: Double) {
        nextScan = now + Schedule.jitter(scanIntervalS.toDouble(), random = random)
        nextAnnounce = now + Schedule.jitter(Schedule.FIRST_ANNOUNCE_S, random = random)
        nextDecoy = now + Schedule.nextDecoyGap(budget.perDayDrops, typicalCost = Fees.MIN_DROPS, random)
        budget.dayStarted = now
    }

    /** At wake, return the subset to run now (the caller runs them). Decoy sends follow an
     *  exponential gap and are gated on the budget and balance. */
    fun due(now: Double, balanceDrops: Long, prekeyDue: Boolean = false): List<String> {
        val out = mutableListOf<String>()
        if (now >= nextScan) {
            out.add(Schedule.SCAN)
            nextScan = now + Schedule.jitter(scanIntervalS.toDouble(), random = random)
        }
        if (now >= nextAnnounce) {
            out.add(Schedule.CHECK_ANNOUNCEMENTS)
            nextAnnounce = now + Schedule.jitter(Schedule.ANNOUNCE_INTERVAL_S, random = random)
        }
        // Prekey rotation rides on the next wake rather than firing on its own timer.
        if (prekeyDue) out.add(Schedule.ROTATE_PREKEY)
        if (now >= nextDecoy) {
            nextDecoy = now + Schedule.nextDecoyGap(budget.perDayDrops, typicalCost = Fees.MIN_DROPS, random)
            val cost = expectedDecoyCost()
            if (budget.canSpend(cost, balanceDrops, now)) {
                out.add(Schedule.SEND_DECOY)
            }
        }
        return out
    }
}
