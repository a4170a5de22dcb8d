package alneza

/**
 * Daily drop cap for decoy traffic, with a balance reserve that decoys
 * never dip below.
 */
class DecoyBudget(
    val perDayDrops: Int = Schedule.DECOY_DROPS_PER_DAY,
    val reserveDrops: Int = Schedule.REAL_MESSAGE_RESERVE_DROPS,
    var spentToday: Int = 0,
    var dayStarted: Double = 0.0, // caller's clock, seconds
) {
    private fun roll(now: Double) {
        // The day is a rolling 86,400-second window counted from the last reset, not calendar
        // midnight. Clock values are compared only against dayStarted.
        if (now - dayStarted >= Schedule.DAY_S) {
            dayStarted = now
            spentToday = 0
        }
    }

    /**
     * May [drops] go out right now? Both today's cap and the reserve
     * left on [balanceDrops] must hold.
     */
    fun canSpend(drops: Int, balanceDrops: Long, now: Double): Boolean {
        roll(now)
        // canSpend does not record anything; the caller must call record after the drops are
        // actually sent.
        if (spentToday + drops > perDayDrops) return false
        return balanceDrops - drops >= reserveDrops
    }

    fun record(drops: Int, now: Double) {
        roll(now)
        spentToday += drops
    }

    /** How many drops remain in today's allowance (0 when exhausted). */
    fun remainingToday(now: Double): Int {
        roll(now)
        return maxOf(0, perDayDrops - spentToday)
    }
}
