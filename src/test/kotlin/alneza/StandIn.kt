package alneza

import alneza.example.pay
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking

/** Starts stubs/xrpl-node on a free loopback port, once for the whole test run, and funds wallets from its genesis account. */
object StandIn {
    private val genesis: Xrpl.Wallet
    val rpc: HttpRpc

    init {
        runBlocking { Crypto.initAndWait() }
        genesis = Xrpl.Wallet.generate()
        val port = ServerSocket(0).use { it.localPort }
        val node = ProcessBuilder("node", "server.js", "$port", genesis.seed)
            .directory(File("stubs/xrpl-node")).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { node.destroy() })
        // The node prints one line once it listens.
        check(node.inputStream.bufferedReader().readLine()?.contains("stand-in on") == true) { "the node did not start" }
        rpc = HttpRpc("http://127.0.0.1:$port/")
    }

    suspend fun fund(drops: Long = 100_000_000L): Xrpl.Wallet {
        val wallet = Xrpl.Wallet.generate()
        check(pay(rpc, genesis, wallet.address, drops).accepted)
        return wallet
    }

    /** A funded person's client over a pool of drop boxes, its identity published unless told not to. */
    suspend fun client(pool: List<String>, drops: Long = 100_000_000L, scheduler: Scheduler = Scheduler(), publish: Boolean = true, rpc: Ledger.Rpc = this.rpc): Client {
        val wallet = fund(drops)
        val c = Client(Crypto.Identity.fromSeed(wallet.identitySeed), wallet, rpc,
            Settings(Config.DEFAULTS + ("pool" to pool)), scheduler = scheduler)
        if (publish) check(c.publishIdentity().accepted)
        return c
    }

    /** A transport to the stand-in that fails, as a dropped connection does, on each request [down] picks. */
    fun flaky(down: (String) -> Boolean) = object : Ledger.Rpc {
        override suspend fun post(body: String) = if (down(body)) throw ConnectException("connection refused") else rpc.post(body)
    }

    suspend fun pool(): List<String> = List(2) { fund(10_000_000L).address }
}
