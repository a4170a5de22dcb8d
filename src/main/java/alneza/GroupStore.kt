package alneza

/** Encodes/decodes the group registry as a delimiter-separated string.
 *      Group  = groupId FIELD secret FIELD name FIELD members FIELD mine FIELD others
 *      members = escaped member names joined by ITEM ; chain = memberIdHex CHAIN keyHex CHAIN n
 *      others = chains joined by ITEM ; groups are joined by RECORD. */
object GroupStore {
    private const val RECORD = "\u001E"
    private const val FIELD = "\u001F"
    private const val ITEM = "\u001C"
    private const val CHAIN = "\u001D"

    private fun chainOf(c: Groups.SenderChain): String =
        listOf(Groups.hexOf(c.memberId), Groups.hexOf(c.key), c.n.toString()).joinToString(CHAIN)

    private fun chainFrom(s: String): Groups.SenderChain? {
        val f = s.split(CHAIN)
        if (f.size != 3) return null
        val n = f[2].toIntOrNull() ?: return null
        if (n < 0) return null
        val mid = hexOrNull(f[0]) ?: return null
        val key = hexOrNull(f[1]) ?: return null
        if (mid.size != Groups.MEMBER_ID_LEN || key.size != Crypto.KEY_LEN) return null
        return Groups.SenderChain(mid, key, n)
    }

    fun encode(groups: Collection<Groups.Group>): String =
        groups.joinToString(RECORD) { g ->
            listOf(
                Groups.hexOf(g.groupId),
                Groups.hexOf(g.secret),
                escape(g.name),
                g.members.sorted().joinToString(ITEM) { escape(it) },
                chainOf(g.mine),
                g.others.values.joinToString(ITEM) { chainOf(it) },
            ).joinToString(FIELD)
        }

    fun decode(blob: String): List<Groups.Group> {
        if (blob.isBlank()) return emptyList()
        return blob.split(RECORD).mapNotNull { rec ->
            val f = rec.split(FIELD)
            // A malformed record is skipped rather than failing the whole decode.
            if (f.size != 6) return@mapNotNull null
            val gid = hexOrNull(f[0]) ?: return@mapNotNull null
            val sec = hexOrNull(f[1]) ?: return@mapNotNull null
            if (gid.size != Groups.GROUP_ID_LEN || sec.size != Crypto.KEY_LEN) return@mapNotNull null
            val mine = chainFrom(f[4]) ?: return@mapNotNull null
            // Malformed chains are dropped silently; an empty field splits to one empty string,
            // which fails the three-part check. On a duplicate member id the last chain wins.
            val others = f[5].split(ITEM).mapNotNull { chainFrom(it) }.associateBy { Groups.hexOf(it.memberId) }.toMutableMap()
            val members = f[3].split(ITEM).filter { it.isNotEmpty() }.map { unescape(it) }.toMutableSet()
            // The name is capped at 60 characters after unescaping.
            Groups.Group(gid, sec, mine, others, members, unescape(f[2]).take(Groups.MAX_NAME))
        }
    }

    /** Unions chain knowledge from stored groups into a live registry without
     *  regressing: for my chain and each other sender the higher message
     *  number is kept, and members are only added. Live names are kept. */
    fun merge(live: MutableMap<String, Groups.Group>, stored: List<Groups.Group>) {
        for (g in stored) {
            val cur = live[Groups.hexOf(g.groupId)]
            if (cur == null) {
                live[Groups.hexOf(g.groupId)] = g
                continue
            }
            // Key and n move together; on equal n the live chain is kept.
            if (g.mine.n > cur.mine.n) { cur.mine.key = g.mine.key; cur.mine.n = g.mine.n }
            for ((id, c) in g.others) {
                val lc = cur.others[id]
                if (lc == null || c.n > lc.n) cur.others[id] = c
            }
            cur.members.addAll(g.members)
        }
    }

    /**
     * Backslash is doubled first so the backslashes added by the later replacements are not
     * doubled again; every delimiter then becomes a backslash plus letter, so a name can never
     * split a record.
     */
    private fun escape(s: String) = s.replace("\\", "\\\\").replace(RECORD, "\\r")
        .replace(FIELD, "\\f").replace(CHAIN, "\\c").replace(ITEM, "\\i")

    /**
     * A lone trailing backslash is kept as is, and an unknown escape yields just the following
     * character.
     */
    private fun unescape(s: String): String {
        val o = StringBuilder(); var i = 0
        while (i < s.length) {
            if (s[i] == '\\' && i + 1 < s.length) {
                when (s[i + 1]) {
                    'r' -> o.append(RECORD); 'f' -> o.append(FIELD); 'c' -> o.append(CHAIN)
                    'i' -> o.append(ITEM); '\\' -> o.append('\\'); else -> o.append(s[i + 1])
                }
                i += 2
            } else { o.append(s[i]); i += 1 }
        }
        return o.toString()
    }

    /**
     * Odd-length input is rejected, and any exception from parsing becomes null.
     */
    private fun hexOrNull(s: String): UByteArray? = try { if (s.length % 2 == 0) Wire.hexToBytes(s) else null } catch (e: Exception) { null }
}
