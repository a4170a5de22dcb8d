@file:OptIn(ExperimentalUnsignedTypes::class)

package alneza

/**
 * Group messaging with sender keys: each member owns a one-way sender chain and
 * shares it with the others through an [Invitation].
 *
 * Three secrets are involved:
 *
 *  - the **group identity** (16 bytes, carried in the invitation) names the group;
 *  - the **group secret** (32 bytes, shared) is what the detect secret is derived from;
 *  - a **sender chain** (32 bytes) per member derives that member's message keys.
 *
 * The member ID is derived from the member's identity-message key rather than
 * chosen at random.
 */
object Groups {
    const val GROUP_ID_LEN = 16
    const val MEMBER_ID_LEN = 8
    const val MAX_NAME = 60

    /** A member's group identity, derived from their long-term message key. */
    fun memberId(groupId: UByteArray, identityMessageKey: UByteArray): UByteArray =
        Crypto.hkdf(identityMessageKey, "alneza/group-member".encodeToByteArray(),
                    salt = groupId, length = MEMBER_ID_LEN)

    /** A fresh random initial sender chain. */
    internal fun newChain(groupId: UByteArray, myMessageKey: UByteArray,
                          random: Random = SecureRandom): SenderChain =
        SenderChain(memberId = memberId(groupId, myMessageKey), key = random.bytes(Crypto.KEY_LEN))

    /** Everything needed to join a group. */
    class Invitation(
        val groupId: UByteArray, val secret: UByteArray, val memberId: UByteArray,
        val chain: UByteArray, val n: Int, val members: List<String>,
        val name: String = "",
    )

    // Wire form of an invitation, as canonical JSON.
    fun invitationBytes(inv: Invitation): UByteArray =
        CanonicalJson.encode(mapOf(
            "group_id" to hexOf(inv.groupId), "secret" to hexOf(inv.secret),
            "member_id" to hexOf(inv.memberId), "chain" to hexOf(inv.chain),
            "n" to inv.n, "members" to inv.members, "name" to inv.name)).encodeToByteArray().toUByteArray()

    fun invitationFromBytes(blob: UByteArray): Invitation {
        val d = CanonicalJson.decodeObject(blob.toByteArray().decodeToString())
        // A missing or non-string field throws IllegalArgumentException.
        fun hex(k: String): UByteArray = Wire.hexToBytes(d[k] as? String
            ?: throw IllegalArgumentException("invitation is missing $k"))
        // Entries that are not strings are dropped, and a missing list gives an empty roster.
        val members = (d["members"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        return Invitation(hex("group_id"), hex("secret"), hex("member_id"), hex("chain"),
                          (d["n"] as? Int) ?: 0, members, (d["name"] as? String)?.take(MAX_NAME) ?: "")
    }

    /**
     * Lowercase, two digits per byte (0x0a gives "0a"). It is used as the key of others, so the
     * format must stay stable.
     */
    fun hexOf(b: UByteArray): String = b.joinToString("") { it.toString(16).padStart(2, '0') }

    /**
     * One member's sender chain. Skipped keys are retained, bounded, so messages
     * arriving out of order can still be decrypted.
     */
    class SenderChain(val memberId: UByteArray, var key: UByteArray, var n: Int = 0) {
        /** Skipped message number -> the key that would have decrypted it. */
        val skipped = LinkedHashMap<Int, UByteArray>()

        /** The next message key and its number, advancing the chain. */
        fun nextKey(): Pair<UByteArray, Int> {
            // The number is captured before advancing. The message key and the next chain key come
            // from the same key under different labels, and the old key is then overwritten, so
            // earlier message keys cannot be recomputed from the current state.
            val at = n
            val messageKey = Crypto.hkdf(key, "alneza/group-message-key".encodeToByteArray())
            key = Crypto.hkdf(key, "alneza/group-chain-key".encodeToByteArray())
            n += 1
            return messageKey to at
        }

        /** The key for message `at`. Keys passed over on the way are kept in
            [skipped] (at most 512, oldest dropped first); each key is handed out
            once. */
        fun keyFor(at: Int): UByteArray {
            // A number below n can only be served from skipped, so this lookup comes before the
            // range check. Removing it means each skipped key is returned at most once.
            skipped.remove(at)?.let { return it }
            require(at >= n) { "message $at already used" }
            // This caps the derivation work for one call. With n = 10, at = 266 is accepted and at
            // = 267 is rejected.
            require(at - n <= Crypto.MAX_SKIP) { "too many skipped group messages" }
            while (n < at) {
                skipped[n] = nextKey().first
                // LinkedHashMap keeps insertion order, so the first key is the oldest skipped
                // number.
                while (skipped.size > Crypto.MAX_SKIPPED_TOTAL) skipped.remove(skipped.keys.first())
            }
            return nextKey().first
        }
    }

    class Group(
        val groupId: UByteArray, var secret: UByteArray, var mine: SenderChain,
        val others: MutableMap<String, SenderChain> = mutableMapOf(),
        val members: MutableSet<String> = mutableSetOf(),
        /** The group's display title, truncated to [MAX_NAME] on create and join. */
        val name: String = "",
    ) {
        /** Who has our current chain. */
        val distributedTo = mutableSetOf<String>()

        /** The detection secret, derived from the group secret and the group ID. */
        val detectSecret: UByteArray
            get() = Crypto.hkdf(secret, "alneza/group-detect".encodeToByteArray(),
                salt = groupId)

        /** A fresh handle for one outgoing message: our member ID and 24 random bytes. */
        fun senderHandle(random: Random = SecureRandom): UByteArray =
            mine.memberId + random.bytes(24)

        /**
         * This carries our chain at its current position, so a recipient can derive keys only from
         * mine.n onward.
         */
        fun invitation() = Invitation(groupId, secret, mine.memberId, mine.key, mine.n,
                                      members.sorted(), name)

        /** Accept another member's chain, keyed by the hex of their member ID.
            Our own invitation is ignored. */
        fun accept(inv: Invitation) {
            require(inv.groupId.contentEquals(groupId)) { "invitation is for a different group" }
            val id = hexOf(inv.memberId)
            if (inv.memberId.contentEquals(mine.memberId)) return
            // A chain at or past the one we hold for that member replaces it; an
            // older one is ignored.
            val prior = others[id]
            // An equal n still replaces the prior chain.
            if (prior != null && inv.n < prior.n) return
            // The new chain starts with an empty skipped map, so keys skipped on the prior chain
            // are lost.
            others[id] = SenderChain(inv.memberId, inv.chain, inv.n)
        }

        /**
         * Replace the group secret and our own chain, and forget every other
         * member's chain. If [leaving] is given, that member is removed from the
         * roster first.
         */
        fun rekey(myMessageKey: UByteArray, leaving: String? = null,
                  random: Random = SecureRandom) {
            if (leaving != null) members.remove(leaving)
            secret = random.bytes(Crypto.KEY_LEN)
            // The member ID depends only on groupId and myMessageKey, so it stays the same after a
            // rekey and others keep addressing us by the same ID.
            mine = newChain(groupId, myMessageKey, random)
            // Until each member sends a new invitation, decryptKey rejects their messages.
            others.clear()            // still in the roster, not yet keyed
            distributedTo.clear()     // nobody has the new chain yet
        }

        /** The key for our next outgoing message. */
        fun encryptKey(): Pair<UByteArray, Int> = mine.nextKey()

        /** The key for `senderHandle` at `n`. The member ID is the first 8 bytes of
            the handle. */
        fun decryptKey(senderHandle: UByteArray, n: Int): UByteArray {
            // A handle shorter than MEMBER_ID_LEN bytes makes copyOfRange throw.
            val id = senderHandle.copyOfRange(0, MEMBER_ID_LEN)
            // Our own chain is never in others, so our own messages cannot be looked up here.
            require(!id.contentEquals(mine.memberId)) { "this is our own message" }
            val chain = others[hexOf(id)]
                ?: throw IllegalArgumentException("no sender key for that member yet")
            return chain.keyFor(n)
        }

        companion object {
            /** A new group with a fresh identity, secret and chain of our own. */
            fun create(myMessageKey: UByteArray, members: Set<String> = emptySet(),
                       random: Random = SecureRandom, name: String = ""): Group {
                // The group ID is drawn first because the member ID in newChain is derived from
                // it.
                val groupId = random.bytes(GROUP_ID_LEN)
                return Group(groupId, random.bytes(Crypto.KEY_LEN),
                             newChain(groupId, myMessageKey, random),
                             members = members.toMutableSet(), name = name.take(MAX_NAME))
            }

            /**
             * Join from an invitation: take its group secret and roster, start our
             * own chain, and accept the inviter's chain.
             */
            fun join(inv: Invitation, myMessageKey: UByteArray,
                     random: Random = SecureRandom): Group {
                val g = Group(inv.groupId, inv.secret,
                              newChain(inv.groupId, myMessageKey, random),
                              members = inv.members.toMutableSet(), name = inv.name.take(MAX_NAME))
                // The inviter's chain is accepted. If the invitation carries our own member ID,
                // accept ignores it.
                g.accept(inv)
                return g
            }
        }
    }
}
