package alneza

/** Randomness source, injected so each target supplies its own CSPRNG. */
interface Random {
    fun bytes(size: Int): UByteArray
    fun nextInt(bound: Int): Int   // uniform in [0, bound)
    fun nextDouble(): Double
}
