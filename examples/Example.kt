package alneza.example

import alneza.Client
import alneza.Clock
import alneza.Config
import alneza.Crypto
import alneza.HttpRpc
import alneza.Ledger
import alneza.Settings
import alneza.Xrpl
import kotlinx.coroutines.runBlocking

/**
 * One message from Alice to Bob over a node: the node's JSON-RPC URL and its genesis seed are the
 * two arguments.
 */
fun main(args: Array<String>) = runBlocking {
    Crypto.initAndWait()
    val rpc = HttpRpc(args[0])
    val genesis = Xrpl.Wallet.fromSeed(args[1])

    val alice = Xrpl.Wallet.generate()
    val bob = Xrpl.Wallet.generate()
    val boxes = List(2) { Xrpl.Wallet.generate().address }
    for ((to, drops) in listOf(alice.address to 100_000_000L, bob.address to 100_000_000L) + boxes.map { it to 10_000_000L }) {
        println("fund $to: ${pay(rpc, genesis, to, drops).engineResult}")
    }

    val settings = { Settings(Config.DEFAULTS + ("pool" to boxes)) }
    val a = Client(Crypto.Identity.fromSeed(alice.identitySeed), alice, rpc, settings())
    val b = Client(Crypto.Identity.fromSeed(bob.identitySeed), bob, rpc, settings())
    a.publishIdentity()
    b.publishIdentity()
    b.rotatePrekey(Clock.nowSeconds())

    val sent = a.send(b.address, "Hello Bob, this is Alice.")
    println("sent ${sent.hash}: ${sent.chunks} chunks for ${sent.priceDrops} drops")
    val got = b.receive()
    for (m in got) println("Bob received from ${m.sender}: ${m.asText}")
    println(Client.describeScan(got.size, b.pending.size, b.unresolvedSenders.size))
}

/** Pay [drops] from [from] to [to], which creates the account [to] when it is new; a memo rides along when given. */
suspend fun pay(
    rpc: Ledger.Rpc, from: Xrpl.Wallet, to: String, drops: Long,
    memoTypeHex: String? = null, memoDataHex: String? = null,
): Ledger.Submitted {
    val fields = Ledger.paymentFields(
        from = from.address, to = to, amountDrops = drops,
        sequence = Ledger.nextSequence(rpc, from.address), feeDrops = Ledger.baseFeeDrops(rpc),
        lastLedger = Ledger.currentLedger(rpc) + Ledger.LEDGER_OFFSET,
        memoTypeHex = memoTypeHex, memoDataHex = memoDataHex,
    )
    return Ledger.submit(rpc, Xrpl.signTransaction(fields, from))
}
