package alneza

/**
 * The application layer: identities, pre-keys, sending, receiving, groups and files.
 *
 * The account is just an address; a published identity lets two people find
 * each other's message key.
 */
class Client(
    val identity: Crypto.Identity,
    val wallet: Xrpl.Wallet,
    val rpc: Ledger.Rpc,
    val settings: Settings = Settings(),
    val ring: PreKeys.Ring = PreKeys.Ring(),
    val scheduler: Scheduler = Scheduler(),
    val random: Random = SecureRandom,
) {
    val address: String get() = wallet.address

    var scanState: Ledger.ScanState = Ledger.ScanState()

    /** A memo addressed to us that we held but could not open, and the pre-key it named. */
    class Unreadable(val sender: String, val ledgerIndex: Long, val prekeyId: String)

    /** Held once they arrive, so a message is never delivered twice. */
    val seenIds = mutableListOf<String>()

    /**
     * Checking also records the id, so the first call returns false and every later call returns
     * true. Past 2000 ids the oldest are forgotten, and a message that old could be delivered
     * again.
     */
    private fun alreadyDelivered(msgId: String): Boolean {
        if (msgId in seenIds) return true
        seenIds += msgId
        while (seenIds.size > MAX_SEEN_IDS) seenIds.removeAt(0)
        return false
    }

    /**
     * Exposed for diagnosis: when a scan sees memos but nothing new gets
     * delivered, this says WHY, instead of leaving the user to guess.
     */
    fun drainUnreadable(): List<Unreadable> {
        val out = unreadable.toList()
        unreadable.clear()
        return out
    }

    val identities = mutableMapOf<String, UByteArray>() // address -> their message public key
    private val identityMisses = mutableMapOf<String, Long>() // address -> when we last failed to resolve it

    val groups = mutableMapOf<String, Groups.Group>() // hex group id -> group

    // What is waiting for the user: arrived messages and received files.
    val inbox = mutableListOf<Received>()
    val unreadable = mutableListOf<Unreadable>()
    val files = mutableListOf<ReceivedFile>()

    /** Why nothing happened, when there was nothing to show for it. */
    var lastFailure = ""

    /**
     * This is cleared at each receive, so it reflects only the latest scan.
     */
    val unresolvedSenders = mutableSetOf<String>()

    /** An incoming file still arriving, part by part. */
    class PartialFile(val firstSeen: Long, val sender: String) {
        val parts = mutableMapOf<Int, FileTransfer.Part>()
    }

    val partialFiles = linkedMapOf<String, PartialFile>()

    /** A message whose chunks have not all arrived yet. It is not opened until it is whole. */
    class Partial(val firstSeen: Long) {
        val items = mutableMapOf<Int, Ledger.Found>()
    }

    val pending = linkedMapOf<String, Partial>()

    /** A decrypted message. */
    class Received(val text: UByteArray, val sender: String, val ledgerIndex: Long, val groupId: UByteArray? = null) {
        /** Convenience for the overwhelmingly common case of UTF-8 text. */
        val asText: String get() = text.toByteArray().decodeToString()
    }

    /** A finished file with its true name and, once verified, its original bytes. */
    class ReceivedFile(val name: String, val bytes: UByteArray, val sender: String, val ledgerIndex: Long)

    private fun nowSeconds(): Long = Clock.nowSeconds()

    fun start(now: Double) {
        scheduler.scanIntervalS = settings.int("scan_interval_s")
        scheduler.start(now)
        started = true
    }
    var started = false

    /** Spendable balance: the total less 1,000,000 drops held back, never below zero. */
    suspend fun balanceDrops(): Long {
        val total = Ledger.balanceDrops(rpc, address)
        // For example, a total of 1,250,000 drops gives 250,000, and 800,000 gives 0.
        return maxOf(0L, total - 1_000_000L)
    }

    /**
     * Ask for what is due and do it. The caller decides when tick() runs.
     */
    @Throws(Ledger.RpcError::class)
    suspend fun tick(now: Double): List<String> {
        // The first tick starts the scheduler if start() was never called.
        if (!started) start(now)
        // The pre-key ring's due state for the current time is passed in, so the scheduler can
        // decide whether "rotate_prekey" is due.
        val actions = scheduler.due(now, balanceDrops(), ring.due(now.toLong()))
        for (action in actions) {
            when (action) {
                Schedule.CHECK_ANNOUNCEMENTS -> refreshSettings(now.toLong())
                Schedule.SCAN -> receive()
                Schedule.ROTATE_PREKEY -> rotatePrekey(now.toLong())
                Schedule.SEND_DECOY -> {
                    val sent = sendDecoy()
                    // Decoy spending is recorded against the scheduler's budget at the time it was
                    // sent.
                    scheduler.budget.record(sent.priceDrops, now)
                }
            }
        }
        return actions
    }

    // -- settings ---------------------------------------------------------

    suspend fun refreshSettings(now: Long): Boolean {
        val blobs = scanMemos(Announce.MEMO_TYPE).map { it.blob }
        val adopted = settings.adoptNewest(blobs, now = now) > 0
        // A newly adopted setting can change how often scans run.
        if (adopted) scheduler.scanIntervalS = settings.int("scan_interval_s")
        return adopted
    }

    // -- publishing -------------------------------------------------------

    /** Set the AccountSet domain to our message public key. Costs one fee. */
    @Throws(Ledger.RpcError::class)
    suspend fun publishIdentity(): Ledger.Submitted {
        val fields = Ledger.accountSetFields(
            address = address,
            messageKey = identity.messageKey,
            feeDrops = baseFee(),
            lastLedger = lastLedger(),
            sequence = claimSequence(1),
        )
        return submitOne(fields)
    }

    /** Rotate to a fresh pre-key and publish its signed bundle. */
    @Throws(Ledger.RpcError::class)
    suspend fun rotatePrekey(now: Long): Ledger.Submitted {
        val bundle = ring.rotate(identity, now, random).second
        return publishMemo(PreKeys.MEMO_TYPE, bundle, everyBox = false)
    }

    // -- identities -------------------------------------------------------

    /**
     * Look up an address's message key, caching it. A failed lookup is not
     * retried until IDENTITY_RETRY_S seconds have passed.
     */
    private suspend fun identityOf(address: String, now: Long = nowSeconds()): UByteArray? {
        // A failed fetch is cached as a miss, and asking again within 120 s returns null without a
        // request. A network error is no answer: it is thrown, and not cached.
        identities[address]?.let { return it }
        identityMisses[address]?.let { last ->
            if (now - last < IDENTITY_RETRY_S) return null   // don't re-fetch on every chunk
        }
        val found = try {
            Ledger.fetchIdentity(rpc, address)
        } catch (e: java.io.IOException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (found != null) {
            identities[address] = found
            identityMisses.remove(address)
        } else {
            identityMisses[address] = now
        }
        return found
    }

    /** The newest valid pre-key bundle this address has published, if any. */
    private suspend fun prekeyFor(address: String): PreKeys.Info? {
        val theirIdentity = identityOf(address) ?: return null
        var best: PreKeys.Info? = null
        for (m in scanMemos(PreKeys.MEMO_TYPE)) {
            if (m.sender != address) continue
            try {
                val info = PreKeys.verifyBundle(m.blob, theirIdentity, nowSeconds())
                // Bundles that fail verification are skipped, and among the rest the highest
                // issued wins. Exceptions other than BadPreKey propagate.
                if (best == null || info.issued > best.issued) best = info
            } catch (e: PreKeys.BadPreKey) {
                continue
            }
        }
        return best
    }

    // -- sending ----------------------------------------------------------

    /** Send a text message. Returns what was sent. */
    suspend fun send(toAddress: String, text: String): Ledger.Sent =
        sendPayload(toAddress, Wire.KIND_TEXT, text.encodeToByteArray().toUByteArray())
    /**
     * Send an already-assembled payload of a known kind.
     */
    suspend fun sendPrivatePayload(
        toAddress: String, kind: Int, body: UByteArray,
    ): Ledger.Sent = sendPayload(toAddress, kind, body)

    private suspend fun sendPayload(
        toAddress: String, kind: Int, body: UByteArray,
    ): Ledger.Sent {
        val theirIdentity = identityOf(toAddress)
            ?: throw IllegalArgumentException(
                "$toAddress has published no messaging key"
            )

        // Their pre-key, if they have published one; otherwise the envelope
        // is built without one.
        val bundle = prekeyFor(toAddress)
        // The first 8 bytes of their pre-key serve as its id. Without a bundle, Sealed.NO_PREKEY
        // is sent in its place.
        val prekeyId = bundle?.prekey?.copyOfRange(0, 8) ?: Sealed.NO_PREKEY

        val built = Wire.buildEnvelope(
            identity,
            theirIdentity,
            bundle?.prekey,
            prekeyId,
            Wire.packPayload(kind, body),
            address,
            toAddress,
            random = random,
        )
        val chunks = Wire.chunk(built.envelope, built.msgId, random)
        return sendChunks(chunks)
    }

    // -- files ------------------------------------------------------------

    /**
     * Send a file to one contact.
     *
     * It is divided into parts that travel through the same end-to-end channel
     * as any message.
     */
    suspend fun sendFile(
        toAddress: String,
        name: String,
        bytes: UByteArray,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Int {
        val parts = FileTransfer.split(name, bytes, random)
        // Parts go one at a time. A failed send throws and the remaining parts are not sent;
        // progress is reported after each success.
        parts.forEachIndexed { i, part ->
            sendPayload(toAddress, Wire.KIND_FILE, FileTransfer.encode(part))
            onProgress(i + 1, parts.size)
        }
        return parts.size
    }

    /** A single indistinguishable padding message. */
    suspend fun sendDecoy(): Ledger.Sent =
        sendChunks(Wire.decoyMessage(random = random))

    // -- groups -----------------------------------------------------------

    /**
     * Start a group and invite the given contacts.
     *
     * The invitations travel as ordinary one-to-one messages.
     */
    suspend fun createGroup(
        members: List<String>, name: String = "",
    ): UByteArray {
        val g = Groups.Group.create(
            identity.messageKey,
            (members + address).toSet(),
            random, name,
        )
        groups[Groups.hexOf(g.groupId)] = g
        distribute(g, members, Wire.KIND_GROUP_INVITE)
        return g.groupId
    }

    /** Send a group's invitation to each named member except ourselves. */
    private suspend fun distribute(g: Groups.Group, to: List<String>, kind: Int) {
        val payload = Groups.invitationBytes(g.invitation())
        for (address in to) {
            if (address == this.address) continue
            sendPayload(address, kind, payload)
            // A member is recorded only after their send succeeded; a throw stops the remaining
            // sends.
            g.distributedTo += address
        }
    }

    /** Send our invitation again to every member of the group. */
    suspend fun shareMyKey(groupId: UByteArray) {
        val g = groups[Groups.hexOf(groupId)]
            ?: throw IllegalArgumentException("no such group")
        // Clearing distributedTo lets handleControl reply again to members who answer with a new
        // invitation.
        g.distributedTo.clear()
        distribute(g, g.members.toList(), Wire.KIND_GROUP_INVITE)
    }

    /** Invite members by address and send them our own current key. */
    suspend fun addMembers(groupId: UByteArray, addresses: List<String>) {
        val g = groups[Groups.hexOf(groupId)]
            ?: throw IllegalArgumentException("no such group")
        // We and existing members are excluded, so nobody is invited twice; with nobody new,
        // nothing is sent.
        val added = addresses.filter { it != this.address && it !in g.members }
        if (added.isEmpty()) return
        g.members += added
        // The newcomers need our key.
        distribute(g, added, Wire.KIND_GROUP_INVITE)
    }

    /** Send to a group. Every member receives it; only members can open it. */
    suspend fun sendGroup(groupId: UByteArray, text: String): Ledger.Sent {
        val g = groups[Groups.hexOf(groupId)]
            ?: throw IllegalArgumentException("no such group")
        val payload = Wire.packPayload(Wire.KIND_TEXT, text.encodeToByteArray().toUByteArray())
        val built = Wire.buildGroupEnvelope(g, payload, senderAddr = address, random = random)
        return sendChunks(Wire.chunk(built.envelope, built.msgId, random))
    }

    /**
     * Remove a member by rekeying the group and sending the new invitation to
     * every remaining member.
     */
    suspend fun removeMember(groupId: UByteArray, address: String) {
        val g = groups[Groups.hexOf(groupId)]
            ?: throw IllegalArgumentException("no such group")
        // The rekey notice goes to the members as they stand after rekey().
        g.rekey(identity.messageKey, address, random)
        distribute(g, g.members.toList(), Wire.KIND_GROUP_REKEY)
    }

    /** Note a group from an incoming invitation, then share our own key. */
    private suspend fun handleControl(kind: Int, body: UByteArray, sender: String? = null) {
        val inv = Groups.invitationFromBytes(body)
        val key = Groups.hexOf(inv.groupId)
        val existing = groups[key]

        // For a group we do not hold yet, any sender's invitation is accepted. We join and send
        // our own key to every listed member.
        if (existing == null) {
            val g = Groups.Group.join(inv, identity.messageKey, random)
            groups[key] = g
            distribute(g, g.members.toList(), Wire.KIND_GROUP_INVITE)
            return
        }
        // Only a current member may rekey; anyone else must already hold the group secret.
        val fromMember = sender != null && sender in existing.members
        // A rekey is honoured only from a sender already in our member list. Any other invitation
        // for a group we hold must carry the secret we already have, or it is ignored.
        if (kind == Wire.KIND_GROUP_REKEY && !fromMember) return
        if (!fromMember && !inv.secret.contentEquals(existing.secret)) return
        existing.members += inv.members
        if (kind == Wire.KIND_GROUP_REKEY && !inv.secret.contentEquals(existing.secret)) {
            // A rekey: rebuild the group from the announcement with a fresh chain of our own.
            existing.secret = inv.secret
            existing.members.clear(); existing.members += inv.members
            existing.mine = Groups.newChain(existing.groupId, identity.messageKey, random)
            existing.others.clear()
            existing.distributedTo.clear()
            existing.accept(inv)
            distribute(existing, existing.members.toList(), Wire.KIND_GROUP_INVITE)
            return
        }
        // This is computed before accept(), because accept() records the member and the check
        // would then always be false.
        val newToUs = Groups.hexOf(inv.memberId) !in existing.others
        existing.accept(inv)
        // If this invitation is the first we have heard of that member and we
        // have not yet given them our own key, send it - only to the sender,
        // and only once each.
        if (kind == Wire.KIND_GROUP_INVITE && newToUs && sender != null && sender !in existing.distributedTo) {
            try { distribute(existing, listOf(sender), Wire.KIND_GROUP_CHAIN) } catch (_: Exception) {}
        }
    }

    // -- receiving --------------------------------------------------------

    /**
     * Scan for new messages, reassemble, decrypt, return the ones addressed to us.
     *
     * A chunk of a message can arrive in an earlier scan than its siblings. The
     * pending map holds the parts between scans, so a one-chunk hole does not
     * silently discard a message whose other chunks already arrived.
     */
    suspend fun receive(now: Long = Clock.nowSeconds()): List<Received> {
        // One bounded scan step; the resumption point is kept for the next one.
        val (found, next) = Ledger.scanBoxes(rpc, settings.pool, scanState)
        // The resumption point is stored before the results are processed, so the next call
        // continues after this step whatever happens below.
        scanState = next

        for ((msgId, items) in Ledger.groupMessages(found)) {
            val entry = pending.getOrPut(msgId) { Partial(now) }
            // Byte 8 of the chunk keys its slot, masked to 0..255. A chunk seen again in a later
            // scan replaces itself instead of adding a duplicate.
            for (f in items) entry.items[f.chunk[8].toInt() and 0xFF] = f  // dedupe repeated scans
        }

        // Expiry first: parts older than 900 s are dropped. Then, if more than 500 messages are
        // still waiting, the oldest by firstSeen go.
        pending.entries.removeAll { now - it.value.firstSeen > PENDING_TTL_S }
        while (pending.size > MAX_PENDING) pending.entries.minBy { it.value.firstSeen }.let { pending.remove(it.key) }

        unresolvedSenders.clear()

        val got = mutableListOf<Received>()
        // Snapshot, since entries are removed from pending below, opened in ledger order so a
        // group's invitation is handled before text sent after it and results queue in that order.
        for ((msgId, items) in pending.map { it.key to it.value.items.values.toList() }.sortedBy { it.second[0].ledger }) {
            val (blob, header) = try {
                val blob = Wire.dechunk(items.map { it.chunk })
                blob to Wire.parseHeader(blob)
            } catch (e: Exception) {
                // The entry stays in pending, so a later scan can fill the hole.
                continue   // a hole or a mid-write read: retry next scan
            }
            // The entry is removed once it reassembles, before the sender and decryption checks.
            // Our own messages and ones that would not open are dropped, not retried; one whose
            // sender could not be looked up for a network error goes back for the next scan.
            val partial = pending.remove(msgId)!!
            val sender = items[0].sender
            if (sender == address) continue  // our own
            val ledger = items[0].ledger
            // Group traffic first, then one-to-one.
            val msg = try {
                tryGroup(blob, sender, ledger) ?: tryOpen(blob, header, sender, ledger, now) ?: continue
            } catch (e: java.io.IOException) {
                pending[msgId] = partial
                continue
            }
            // Only text messages reach this check. File parts and group control return null from
            // deliver(), so they are never recorded here.
            if (alreadyDelivered(msgId)) continue   // the same message seen again
            got += msg
        }

        // Queue what we received for the user.
        inbox += got
        return got
    }

    /** Read a text message addressed to a group we hold. */
    private suspend fun tryGroup(blob: UByteArray, sender: String, ledger: Long): Received? {
        for (g in groups.values) {
            if (!Wire.isForGroup(blob, g)) continue
            val payload = try {
                Wire.openGroupEnvelope(g, blob, senderAddr = sender)
            } catch (e: Exception) { return null }
            val (kind, body) = try {
                Wire.unpackPayload(payload)
            } catch (e: Exception) { return null }
            // Only text is accepted over a group.
            if (kind != Wire.KIND_TEXT) return null
            return Received(body, sender, ledger, groupId = g.groupId)
        }
        return null   // someone else's group, or one we do not hold
    }

    /** Try to read one complete message meant for us. Returns null if it is not for us. */
    private suspend fun tryOpen(
        blob: UByteArray, header: Wire.Header, sender: String, ledger: Long, now: Long,
    ): Received? {
        val theirIdentity = identityOf(sender, now)
        if (theirIdentity == null) {
            unresolvedSenders += sender
            return null
        }
        // This is checked before looking up our private pre-key, so traffic for others costs no
        // key lookup.
        if (!Wire.isForMe(blob, identity, theirIdentity)) return null   // not ours
        val prv = ring.privateFor(header.prekeyId, nowSeconds())
        val payload = try {
            Wire.openEnvelope(
                identity, theirIdentity, prv, blob,
                senderAddr = sender, recipientAddr = address,
            )
        } catch (e: Exception) {
            // Addressed to us but would not open. This is exactly the failure worth
            // seeing instead of a count that says "nothing new".
            lastFailure = "addressed to us by $sender but would not open " +
                "(prekey ${hexOf(header.prekeyId)}): $e"
            // This records the header's message id as seen, so the same unopenable message found
            // again is listed in unreadable only once.
            if (!alreadyDelivered(Groups.hexOf(header.msgId))) {
                unreadable += Unreadable(sender, ledger, hexOf(header.prekeyId))
            }
            return null
        }
        return deliver(payload, sender, ledger)
    }

    /**
     * A payload that arrived, once our keys managed to open it.
     * Plain text -> a received message. A file part -> it joins once every
     * part has arrived. A group invitation or rekey -> handled by handleControl.
     */
    private suspend fun deliver(payload: UByteArray, sender: String, ledger: Long): Received? {
        val (kind, body) = Wire.unpackPayload(payload)
        when (kind) {
            Wire.KIND_TEXT -> return Received(body, sender, ledger)  // text
            // Errors in file parts and group control are swallowed, so one bad payload does not
            // stop the scan.
            Wire.KIND_FILE -> try { takeFilePart(body, sender, ledger) } catch (_: Exception) {}  // a file part
            Wire.KIND_GROUP_INVITE, Wire.KIND_GROUP_REKEY, Wire.KIND_GROUP_CHAIN ->  // group control
                try { handleControl(kind, body, sender) } catch (_: Exception) {}
        }
        return null
    }

    /** Keep one part of a file. When the last part arrives, queue the file. */
    private fun takeFilePart(body: UByteArray, sender: String, ledger: Long) {
        val part = FileTransfer.decode(body)
        val key = Groups.hexOf(part.fileId)
        val now = nowSeconds()
        val entry = partialFiles.getOrPut(key) { PartialFile(now, sender) }
        // A file id stays bound to the first sender seen for it; parts from anyone else are
        // ignored.
        if (entry.sender != sender) return   // a part id belongs to one sender
        entry.parts[part.index] = part
        // join() returns null while parts are missing and throws on a checksum mismatch. On a
        // mismatch the whole file is discarded.
        val whole = try {
            FileTransfer.join(entry.parts.values)
        } catch (e: Exception) {
            // A part does not match the file's checksum.
            partialFiles -= key
            lastFailure = "a file from $sender did not match its checksum"
            return
        }
        if (whole != null) {
            partialFiles -= key
            files += ReceivedFile(part.name, whole, sender, ledger)
        }
        // Files older than 3600 s are dropped. Beyond 20, the earliest inserted are evicted, since
        // a linked map keeps insertion order.
        partialFiles.entries.removeAll { now - it.value.firstSeen > FILE_TTL_S }
        while (partialFiles.size > MAX_PARTIAL_FILES) partialFiles -= partialFiles.keys.first()
    }

    /** Hand over the received files and forget them. */
    fun drainFiles(): List<ReceivedFile> {
        val out = files.toList()
        files.clear()
        return out
    }

    /**
     * Lowercase hex, unlike the uppercase hex written into memos.
     */
    private fun hexOf(b: UByteArray): String =
        b.joinToString("") { it.toString(16).padStart(2, '0') }

    /** A memo of a given type found in a drop box. */
    class Memo(val blob: UByteArray, val sender: String, val ledger: Long)

    /** Find the drop-box memos of a type. */
    private suspend fun scanMemos(memoType: String, limit: Int = 200): List<Memo> {
        /**
         * For example, "xa1" becomes "786131": the bytes as uppercase hex, the form matched
         * against memo types.
         */
        val wanted = memoType.encodeToByteArray()
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }.uppercase()
        val out = mutableListOf<Memo>()
        for (box in settings.pool) {
            val r = Ledger.rawAccountTx(rpc, box, limit)
            out += Ledger.memosOfType(r, wanted)
        }
        return out
    }

    // --- sequence and submission -----------------------------------------
    //
    // Ask the ledger for the account sequence once, then count locally,
    // resetting only when a submission failed.

    private var nextSeq: Long? = null

    @Throws(Ledger.RpcError::class)
    private suspend fun claimSequence(count: Int): Long {
        // This reserves count numbers and hands out the first. For example, with nextSeq 10 and
        // count 4 it returns 10 and leaves nextSeq at 14. A null nextSeq asks the ledger again.
        val seq = nextSeq ?: Ledger.nextSequence(rpc, address)
        nextSeq = seq + count
        return seq
    }

    private fun resetSequence() { nextSeq = null }

    @Throws(Ledger.RpcError::class)
    private suspend fun nextSequence(): Long = claimSequence(1)
    private suspend fun baseFee(): Long = Ledger.baseFeeDrops(rpc)

    /** The last ledger a transaction may land in: the current one plus 20. */
    @Throws(Ledger.RpcError::class)
    private suspend fun lastLedger(): Long =
        Ledger.currentLedger(rpc) + Ledger.LEDGER_OFFSET

    private suspend fun submitOne(fields: List<Pair<Xrpl.Field, Xrpl.Value>>): Ledger.Submitted {
        val signed = Xrpl.signTransaction(fields, wallet)
        // A submission that throws or is rejected may not have consumed its number, so the next
        // claim fetches the sequence from the ledger again.
        val r = try { Ledger.submit(rpc, signed) } catch (e: Exception) { resetSequence(); throw e }
        if (!r.accepted) resetSequence()
        return r
    }

    /**
     * Publish a blob as a memo on a payment, to one random drop box or to every box.
     */
    @Throws(Ledger.RpcError::class)
    private suspend fun publishMemo(
        memoType: String, blob: UByteArray, everyBox: Boolean,
    ): Ledger.Submitted {
        val pool = settings.pool
        if (pool.isEmpty()) throw IllegalArgumentException("no drop boxes configured")
        // Either one box chosen at random, or all of them.
        val targets = if (everyBox) pool else listOf(pool[random.nextInt(pool.size)])
        val typeHex = memoType.encodeToByteArray()
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }.uppercase()
        val fee = baseFee()
        val lastLedger = lastLedger()
        // One sequence number is reserved per target box, and seq is advanced after each
        // submission. It is claimed last, so a failed fee or ledger request reserves none.
        var seq = claimSequence(targets.size)
        // One 500-drop payment per box, each carrying the memo.
        var last: Ledger.Submitted? = null
        for (box in targets) {
            val fields = Ledger.paymentFields(
                from = address, to = box, amountDrops = 500,
                sequence = seq, feeDrops = fee, lastLedger = lastLedger,
                memoTypeHex = typeHex,
                memoDataHex = blob.joinToString("") { it.toString(16).padStart(2, '0') }.uppercase(),
            )
            last = submitOne(fields)
            seq++
        }
        // This is never null here: the pool was checked non-empty, so targets holds at least one
        // box.
        return last!!
    }

    /** Build, sign and submit a payment batch for these chunks. */
    private suspend fun sendChunks(chunks: List<UByteArray>): Ledger.Sent {
        val pool = settings.pool
        if (pool.isEmpty()) throw IllegalArgumentException("no drop boxes configured")

        val total = settings.priceDrops(chunks.size)

        // Split the price into random amounts, one per chunk.
        val amounts = Fees.split(total, chunks.size, random = random)
        val batchFee = Ledger.batchFeeDrops(baseFee(), chunks.size)
        val lastLedger = lastLedger()

        // One account sequence number is consumed by the batch parent itself;
        // each inner payment takes the next.
        val firstSeq = claimSequence(chunks.size + 1)
        val fields = Ledger.buildBatch(
            from = address, chunks = chunks, boxes = pool,
            amounts = amounts, sequence = firstSeq,
            feeDrops = batchFee, lastLedger = lastLedger, random = random,
        )
        val submitted = submitOne(fields)
        // Only FAILED throws; submitOne has reset the sequence. Any other outcome is returned, with
        // queued true only for QUEUED.
        if (submitted.outcome == Ledger.Outcome.FAILED) {
            throw Ledger.RpcError("batch rejected: ${submitted.engineResult}")
        }
        return Ledger.Sent(
            hash = submitted.hash,
            chunks = chunks.size,
            feeDrops = batchFee,
            priceDrops = total,
            amounts = amounts,
            queued = submitted.outcome == Ledger.Outcome.QUEUED,
            lastLedger = lastLedger,
        )
    }

    companion object {
        /** Instant feedback from the scan a user just requested. */
        fun describeScan(found: Int, pending: Int = 0, unresolved: Int = 0): String {
            // For example, describeScan(2, 1, 0) gives "2 new messages, 1 still arriving".
            val head = when (found) {
                0 -> "nothing new"
                1 -> "1 new message"
                else -> "$found new messages"
            }
            val parts = mutableListOf(head)
            if (pending > 0) parts += "$pending still arriving"
            if (unresolved > 0) parts += "$unresolved from an address we could not identify"
            return parts.joinToString(", ")
        }
        const val MAX_SEEN_IDS = 2000

        /** Limits on chunks still waiting for their siblings. */
        const val MAX_PENDING = 500
        const val PENDING_TTL_S = 900L

        /** Limits on files still arriving part by part. */
        const val MAX_PARTIAL_FILES = 20
        const val FILE_TTL_S = 3600L

        /** How long we trust a negative identity lookup before asking again. */
        const val IDENTITY_RETRY_S = 120L
    }
}
