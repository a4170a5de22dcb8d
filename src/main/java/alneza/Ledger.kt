@file:OptIn(ExperimentalUnsignedTypes::class)

package alneza

import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * JSON-RPC access to an XRP Ledger node: account queries, fees,
 * transaction field building, submission and `account_tx` scanning
 * of drop boxes.
 */
object Ledger {
  const val LEDGER_OFFSET = 20

  const val DEVNET_RPC = "https://s.devnet.rippletest.net:51234/"
  const val TESTNET_RPC = "https://s.altnet.rippletest.net:51234/"

  class RpcError(message: String) : Exception(message)

  /** Transport: post `body` to the node's JSON-RPC endpoint, return the
   *  raw response. */
  interface Rpc {
    suspend fun post(body: String): String
  }

  /**
   * One JSON-RPC call. Posts a standard envelope, surfaces a non-JSON
   * reply, a missing result and a `status: error` reply as [RpcError].
   */
  suspend fun request(rpc: Rpc, method: String, params: JsonObject): JsonObject {
    val body = buildJsonObject {
      put("method", method)
      put("params", buildJsonArray { add(params) })
    }
    val text = rpc.post(body.toString())
    // A reply that parses but is not an object, such as an array, also becomes an RpcError. Only
    // the first 120 characters are quoted.
    val root = try { Json.parseToJsonElement(text) as JsonObject }
    catch (e: Exception) { throw RpcError("node did not answer with JSON: ${text.take(120)}") }
    val result = root["result"] as? JsonObject ?: throw RpcError("no result in the node's reply")
    if (str(result["status"]) == "error") {
      throw RpcError(str(result["error_message"]) ?: str(result["error"]) ?: "unknown error")
    }
    return result
  }

  /**
   * Whether the node's `feature` RPC reports `BatchV1_1` enabled. Any
   * error/absence means it isn't.
   */
  suspend fun batchEnabled(rpc: Rpc): Boolean = try {
    val r = request(rpc, "feature", buildJsonObject {})
    val f = (r["features"] as? JsonObject)?.values?.firstNotNullOfOrNull { entry ->
      val o = entry as? JsonObject
      // A JSON boolean true has content "true", so this matches only features that are both named
      // BatchV1_1 and enabled.
      if (str(o?.get("name")) == "BatchV1_1" && str(o?.get("enabled")) == "true") true else null
    }
    f == true
  } catch (e: Exception) {
    false
  }

  // --- account_info ---------------------------------------------------

  /** The account's `MessageKey` from the validated ledger, hex-decoded,
   *  or null if unset or empty. */
  suspend fun fetchIdentity(rpc: Rpc, address: String): UByteArray? {
    val r = request(rpc, "account_info", buildJsonObject {
      put("account", address); put("ledger_index", "validated")
    })
    val mk = str((r["account_data"] as? JsonObject)?.get("MessageKey")) ?: return null
    return if (mk.isEmpty()) null else Wire.hexToBytes(mk)
  }

  /** The next sequence this account may use, read from the current
   *  (open) ledger. */
  suspend fun nextSequence(rpc: Rpc, address: String): Long {
    val r = request(rpc, "account_info", buildJsonObject {
      // The current ledger counts transactions already applied but not yet validated, so a pending
      // transaction's sequence is not handed out again.
      put("account", address); put("ledger_index", "current")
    })
    return asLong((r["account_data"] as? JsonObject)?.get("Sequence"))
      ?: throw RpcError("account $address has no Sequence - is it funded?")
  }

  /** The account's balance in drops, from the *validated* ledger (confirmed).
   *  0 when the account is not yet funded/validated. */
  suspend fun balanceDrops(rpc: Rpc, address: String): Long {
    val r = request(rpc, "account_info", buildJsonObject {
      put("account", address); put("ledger_index", "validated")
    })
    return asLong((r["account_data"] as? JsonObject)?.get("Balance")) ?: 0L
  }

  // --- fees -----------------------------------------------------------

  suspend fun baseFeeDrops(rpc: Rpc): Long {
    val r = request(rpc, "fee", buildJsonObject {})
    // 10 drops is used when the reply has no base_fee.
    return asLong((r["drops"] as? JsonObject)?.get("base_fee")) ?: 10L
  }

  /** The network's current open (next-to-validate) ledger index. */
  suspend fun currentLedger(rpc: Rpc): Long {
    val r = request(rpc, "ledger_current", buildJsonObject {})
    return asLong(r["ledger_current_index"])
      ?: throw RpcError("node did not report a current ledger")
  }

  /** Fee for a Batch carrying [innerCount] inner transactions: base × (2 + N). */
  fun batchFeeDrops(baseFee: Long, innerCount: Int): Long = 2 * baseFee + innerCount * baseFee

  /**
   * Unsigned fields for an AccountSet that publishes [messageKey] as the
   * account's `MessageKey`.
   */
  fun accountSetFields(address: String, messageKey: UByteArray, sequence: Long, feeDrops: Long, lastLedger: Long): List<Pair<Xrpl.Field, Xrpl.Value>> = listOf(
    Xrpl.Field.TransactionType to Xrpl.Value.U16(Xrpl.TT_ACCOUNT_SET),
    Xrpl.Field.Account to Xrpl.Value.Account(Xrpl.decodeAddress(address)),
    Xrpl.Field.MessageKey to Xrpl.Value.Blob(messageKey),
    Xrpl.Field.Sequence to Xrpl.Value.U32(sequence),
    Xrpl.Field.Fee to Xrpl.Value.Drops(feeDrops),
    Xrpl.Field.LastLedgerSequence to Xrpl.Value.U32(lastLedger),
  )

  // --- JSON helpers ---------------------------------------------------

  private fun obj(e: JsonElement?): JsonObject? = e as? JsonObject
  private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull
  /**
   * Numbers and numeric strings both parse, because contentOrNull returns a string's content
   * unquoted; anything else gives null.
   */
  private fun asLong(e: JsonElement?): Long? = str(e)?.toLongOrNull()

  // --- Payment --------------------------------------------------------

  /** One Memo's inner fields, both hex-decoded. */
  private fun memo(typeHex: String, dataHex: String): List<Pair<Xrpl.Field, Xrpl.Value.Blob>> = listOf(
    Xrpl.Field.MemoType to Xrpl.Value.Blob(Wire.hexToBytes(typeHex)),
    Xrpl.Field.MemoData to Xrpl.Value.Blob(Wire.hexToBytes(dataHex)),
  )

  /**
   * Unsigned fields for a Payment of [amountDrops]. `LastLedgerSequence`,
   * `Flags` and a single Memo are added only when given.
   */
  fun paymentFields(
    from: String,
    to: String,
    amountDrops: Long,
    sequence: Long,
    feeDrops: Long,
    lastLedger: Long?,
    memoTypeHex: String? = null,
    memoDataHex: String? = null,
    flags: Long? = null,
    signingPubKey: UByteArray = UByteArray(0),
  ): List<Pair<Xrpl.Field, Xrpl.Value>> {
    require(amountDrops >= 1L) { "a Payment of zero drops is invalid" }
    val out = mutableListOf<Pair<Xrpl.Field, Xrpl.Value>>(
      Xrpl.Field.TransactionType to Xrpl.Value.U16(Xrpl.TT_PAYMENT),
      Xrpl.Field.Account to Xrpl.Value.Account(Xrpl.decodeAddress(from)),
      Xrpl.Field.Destination to Xrpl.Value.Account(Xrpl.decodeAddress(to)),
      Xrpl.Field.Amount to Xrpl.Value.Drops(amountDrops),
      Xrpl.Field.Sequence to Xrpl.Value.U32(sequence),
      Xrpl.Field.Fee to Xrpl.Value.Drops(feeDrops),
      Xrpl.Field.SigningPubKey to Xrpl.Value.Blob(signingPubKey),
    )
    if (lastLedger != null) out.add(Xrpl.Field.LastLedgerSequence to Xrpl.Value.U32(lastLedger))
    if (flags != null) out.add(Xrpl.Field.Flags to Xrpl.Value.U32(flags))
    // A memo needs both type and data; if only one is given, no memo is added.
    if (memoTypeHex != null && memoDataHex != null) {
      out.add(Xrpl.Field.Memos to Xrpl.Value.Arr(Xrpl.Field.Memo, listOf(memo(memoTypeHex, memoDataHex))))
    }
    return out
  }

  // --- submit ---------------------------------------------------------

  /**
   * How the network answered a submit, read from the `engine_result` code's
   * prefix: `tes` applied, `ter` queued, anything else failed.
   */
  enum class Outcome { APPLIED, QUEUED, FAILED }

  class Submitted(
    val hash: String,
    val engineResult: String,
    val outcome: Outcome,
  ) {
    /**
     * A queued transaction also counts as accepted.
     */
    val accepted: Boolean get() = outcome != Outcome.FAILED
  }

  class Sent(
    val hash: String,
    val chunks: Int,
    val feeDrops: Long,
    val priceDrops: Int,
    val amounts: IntArray,
    val queued: Boolean = false,
    val lastLedger: Long = 0L,
  )

  /**
   * Submit a signed tx_blob and classify the node's `engine_result`.
   */
  suspend fun submit(rpc: Rpc, signed: Xrpl.Signed): Submitted {
    val r = request(rpc, "submit", buildJsonObject { put("tx_blob", signed.blobHex) })
    /**
     * A reply without engine_result is classified as FAILED.
     */
    val code = str(r["engine_result"]) ?: "unknown"
    return Submitted(hash = signed.hashHex, engineResult = code, outcome = classify(code))
  }

  /**
   * Classifies an engine_result code by its prefix: `tes` applied,
   * `ter` queued, anything else failed.
   */
  fun classify(engineResult: String): Outcome = when {
    engineResult.startsWith("tes") -> Outcome.APPLIED
    // Any other prefix, such as tec, tef or tem, is FAILED.
    engineResult.startsWith("ter") -> Outcome.QUEUED
    else -> Outcome.FAILED
  }

  /**
   * Has the transaction been validated into a ledger? A `tx` lookup that
   * answers with `validated: true` means it has; an [RpcError] (such as a
   * not-found) counts as not validated.
   */
  suspend fun isValidated(rpc: Rpc, hashHex: String): Boolean =
    validatedAt(rpc, hashHex) != null

  /**
   * Like [isValidated] but returns the transaction's ledger index, or null
   * when it is not validated (or unknown).
   */
  suspend fun validatedAt(rpc: Rpc, hashHex: String): Long? {
    return try {
      val r = request(rpc, "tx", buildJsonObject { put("transaction", hashHex); put("binary", false) })
      // The tx reply serves as both entry and transaction when looking up the ledger index.
      if (str(r["validated"]) != "true") null else ledgerIndexOf(r, r)
    } catch (e: RpcError) {
      // Only RpcError means not validated; transport and other exceptions still propagate.
      null
    }
  }

  /**
   * A ledger index as a sort key: an index of 0 (not in a ledger) sorts
   * after every real index.
   */
  fun displayOrder(ledgerIndex: Long): Long =
    if (ledgerIndex > 0) ledgerIndex else Long.MAX_VALUE

  /** An account's history, newest first, without pagination. */
  suspend fun rawAccountTx(rpc: Rpc, box: String, limit: Int = 200): JsonObject =
    request(rpc, "account_tx", buildJsonObject {
      put("account", box)
      put("ledger_index_min", -1L)
      put("ledger_index_max", -1L)
      put("limit", limit)
      // Newest first and with no marker, so only the most recent page of at most limit entries is
      // read.
      put("forward", false)
    })

  /**
   * Every memo of type [memoTypeHex] (compared case-insensitively) in an
   * `account_tx` result, hex-decoded; memos whose data is not valid hex are
   * skipped.
   */
  fun memosOfType(result: JsonObject, memoTypeHex: String): List<Client.Memo> {
    val out = mutableListOf<Client.Memo>()
    val txs = result["transactions"] as? JsonArray ?: return out
    for (entry in txs.mapNotNull { obj(it) }) {
      // Entries carry the transaction under tx_json or, in the older format, under tx.
      val tx = obj(entry["tx_json"] ?: entry["tx"]) ?: continue
      val memos = tx["Memos"] as? JsonArray ?: continue
      for (m in memos) {
        val memo = obj(obj(m)?.get("Memo")) ?: continue
        if (!memoTypeHex.equals(str(memo["MemoType"]) ?: "", ignoreCase = true)) continue
        val blob = try {
          Wire.hexToBytes(str(memo["MemoData"]) ?: "")
        } catch (_: Exception) {
          continue
        }
        out.add(Client.Memo(blob, str(tx["Account"]) ?: "", ledgerIndexOf(entry, tx)))
      }
    }
    return out
  }

  /** The ledger index of an `account_tx` entry or `tx` reply, from the first
   *  of `ledger_index` / `inLedger` present; 0 when none is. */
  internal fun ledgerIndexOf(entry: JsonObject, tx: JsonObject): Long {
    // The entry's own ledger_index wins over the inner transaction's, and inLedger is only a
    // fallback.
    for ((source, key) in listOf(entry to "ledger_index", tx to "ledger_index", tx to "inLedger", entry to "inLedger")) {
      val index = asLong(source[key])
      if (index != null) return index
    }
    return 0L
  }

  // --- account_tx scan ------------------------------------------------

  class Found(
    val chunk: UByteArray,
    val sender: String,
    val box: String,
    val txHash: String,
    val ledger: Long,
  )

  class Page(
    val found: List<Found>,
    val highestLedger: Long,
    val marker: JsonElement?,
  )

  // Collects the chunk-carrying Payments of one account_tx page and tracks
  // the highest ledger seen. Pure (no I/O), so it is deterministic.
  fun parsePage(
    result: JsonObject,
    box: String,
    since: Long,
  ): Page {
    val out = mutableListOf<Found>()
    var highest = since
    val array = result["transactions"] as? JsonArray ?: JsonArray(emptyList())
    for (el in array) {
      val entry = obj(el) ?: continue
      val tx = obj(entry["tx_json"] ?: entry["tx"]) ?: continue
      val led = ledgerIndexOf(entry, tx)
      // The highest ledger is taken from every entry, not just Payments, so later scans move past
      // ledgers with no chunks.
      if (led > highest) highest = led
      if (str(tx["TransactionType"]) != "Payment") continue
      val memos = tx["Memos"] as? JsonArray ?: continue
      for (m in memos) {
        val memo = obj(obj(m)?.get("Memo")) ?: continue
        val chunk = try {
          Wire.fromMemo(str(memo["MemoType"]) ?: "", str(memo["MemoData"]) ?: "")
        } catch (_: Wire.NotOurs) {
          continue
        }
        out.add(
          Found(
            chunk = chunk,
            sender = str(tx["Account"]) ?: "",
            box = box,
            txHash = str(entry["hash"]) ?: str(tx["hash"]) ?: "",
            ledger = led,
          ),
        )
      }
    }
    return Page(out, highest, result["marker"])
  }

  class ScanState(val seen: MutableMap<String, Long> = mutableMapOf()) {
    /**
     * The map is copied, so scanBoxes never changes the state the caller passed in.
     */
    fun copy(): ScanState = ScanState(seen.toMutableMap())
  }

  /**
   * Incrementally scans each configured drop box for chunks. Per box
   * it walks forward from the last ledger seen, bounded by [maxPages] so one
   * active box cannot hog the tick.
   */
  suspend fun scanBoxes(
    rpc: Rpc,
    boxes: List<String>,
    state: ScanState? = null,
    page: Int = 200,
    maxPages: Int = 25,
  ): Pair<List<Found>, ScanState> {
    val next = state?.copy() ?: ScanState()
    val out = mutableListOf<Found>()
    for (box in boxes) {
      val since = next.seen[box] ?: 0L
      var marker: JsonElement? = null
      var highest = since
      var reached = false
      var pages = 0
      while (pages < maxPages) {
        val r = request(rpc, "account_tx", buildJsonObject {
          put("account", box)
          // A box already scanned starts one ledger after the last one covered; -1 means no lower
          // bound, so a new box reads its whole history.
          put("ledger_index_min", if (since > 0) since + 1 else -1)
          put("ledger_index_max", -1)
          put("limit", page)
          put("forward", true)
          // The marker from the previous page continues the same query; it is absent on the first
          // request.
          marker?.let { put("marker", it) }
        })
        // The running highest is passed in, so a page with only older or index-0 entries never
        // lowers it.
        val p = parsePage(r, box, highest)
        out += p.found
        highest = p.highestLedger
        marker = p.marker
        pages++
        if (marker == null) {
          reached = true
          break
        }
      }
      // Resume next tick from the last ledger we actually covered. If this
      // tick hit its page budget mid-history, step back one so pagination
      // repeats only that edge ledger rather than skipping the tail of history.
      next.seen[box] = if (reached) highest else max(since, highest - 1)
    }
    return out to next
  }

  /**
   * Groups found chunks by message id (the first 8 bytes every chunk of one
   * message shares), hex-encoded.
   */
  fun groupMessages(found: List<Found>): Map<String, List<Found>> {
    val groups = mutableMapOf<String, MutableList<Found>>()
    for (f in found) {
      // Every chunk must hold at least 8 bytes, or copyOfRange throws.
      val id = f.chunk.copyOfRange(0, 8).joinToString("") { b -> (b.toInt() and 0xff).toString(16).padStart(2, '0') }
      groups.getOrPut(id) { mutableListOf() }.add(f)
    }
    return groups
  }

  /** Whether a group is complete (the count, at byte 9, equals the distinct
   *  chunk indices, at byte 8, present). */
  fun isComplete(chunks: List<Found>): Boolean {
    if (chunks.isEmpty()) return false
    // The count is read from the first chunk only. A repeated index counts once, and a count of 0
    // never matches because the set has at least one index.
    val count = chunks[0].chunk[9].toInt() and 0xff
    val indices = chunks.map { it.chunk[8].toInt() and 0xff }.toSet()
    return indices.size == count
  }

  // --- Batch (bundled send, XLS-56) -----------------------------------

  /**
   * Unsigned fields for an all-or-nothing Batch of 2 to 8 inner Payments.
   * Each inner Payment carries one chunk as a memo to a drop box taken from
   * a shuffled copy of [boxes], pays its amount from [amounts], has fee 0
   * and uses the next sequence after the Batch's own.
   */
  fun buildBatch(
    from: String,
    chunks: List<UByteArray>,
    boxes: List<String>,
    amounts: IntArray,
    sequence: Long,
    feeDrops: Long,
    lastLedger: Long,
    random: Random = SecureRandom,
  ): List<Pair<Xrpl.Field, Xrpl.Value>> {
    require(chunks.isNotEmpty()) { "nothing to send" }
    require(chunks.size <= Wire.MAX_CHUNKS) { "${chunks.size} chunks exceeds one Batch (8)" }
    // An empty list fails the earlier check first, so it reports "nothing to send".
    require(chunks.size >= Wire.MIN_CHUNKS) { "a Batch carries at least 2 inner transactions" }
    require(boxes.isNotEmpty()) { "no drop boxes configured" }
    require(amounts.size == chunks.size) { "one amount per chunk" }

    // The caller's box list is copied before shuffling and is left in its order.
    val pool = boxes.toMutableList()
    // Fisher-Yates shuffle: nextInt(i + 1) may return i itself, so every ordering of the boxes is
    // equally likely.
    for (i in pool.indices.reversed()) {
      val j = random.nextInt(i + 1)
      val tmp = pool[i]; pool[i] = pool[j]; pool[j] = tmp
    }
    val inners = chunks.mapIndexed { i, chunk ->
      paymentFields(
        from = from,
        to = pool[i % pool.size],
        amountDrops = amounts[i].toLong(),
        sequence = sequence + 1 + i,
        feeDrops = 0L,
        lastLedger = null,
        memoTypeHex = Wire.memoTypeHex(),
        memoDataHex = Wire.toMemoData(chunk),
        flags = Xrpl.TF_INNER_BATCH_TXN.toLong(),
      )
    }

    return listOf(
      Xrpl.Field.TransactionType to Xrpl.Value.U16(Xrpl.TT_BATCH),
      Xrpl.Field.Account to Xrpl.Value.Account(Xrpl.decodeAddress(from)),
      Xrpl.Field.Flags to Xrpl.Value.U32(Xrpl.TF_ALL_OR_NOTHING.toLong()),
      Xrpl.Field.Sequence to Xrpl.Value.U32(sequence),
      Xrpl.Field.Fee to Xrpl.Value.Drops(feeDrops),
      Xrpl.Field.LastLedgerSequence to Xrpl.Value.U32(lastLedger),
      Xrpl.Field.RawTransactions to Xrpl.Value.Arr(Xrpl.Field.RawTransaction, inners),
    )
  }
}
