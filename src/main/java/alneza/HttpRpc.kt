package alneza

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await

/** [Ledger.Rpc] over HTTP: posts each JSON-RPC body to the node at [url], such as [Ledger.TESTNET_RPC]. */
class HttpRpc(val url: String) : Ledger.Rpc {
    private val http: HttpClient = HttpClient.newHttpClient()

    override suspend fun post(body: String): String {
        val request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await().body()
    }
}
