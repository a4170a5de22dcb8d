package alneza

/** The wall clock. */
object Clock {
    /** Unix time in whole seconds. */
    fun nowSeconds(): Long = System.currentTimeMillis() / 1000
}
