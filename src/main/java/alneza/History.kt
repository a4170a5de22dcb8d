package alneza

/**
 * On-disk conversation history.
 *
 * Format: nested delimiter blobs using the ASCII control separators (`\u001f` between fields,
 * `\u001d` between messages, `\u001e` between conversations) so arbitrary message text
 * can't corrupt the structure. Bodies are escaped so they never contain the control characters.
 *
 * Ledger indexes are kept so the loaded thread renders in ledger order.
 */
object History {
    /** `\u001f` separates fields; `\u001d` separates messages; `\u001e` separates conversations. */
    private const val FIELD = "\u001f"
    private const val UNIT = "\u001d" // message separator
    private const val RECORD = "\u001e" // conversation separator

    /** Keep only this many messages per side, per conversation, when saving. */
    const val KEEP_PER_SIDE = 3

    /**
     * The last [KEEP_PER_SIDE] messages from each side of one conversation, sorted by ledger index.
     */
    fun trim(messages: List<StoredMessage>): List<StoredMessage> =
        (messages.filter { it.fromMe }.takeLast(KEEP_PER_SIDE) +
            messages.filter { !it.fromMe }.takeLast(KEEP_PER_SIDE)).sortedBy { it.ledgerIndex }

    class StoredMessage(val text: String, val fromMe: Boolean, val ledgerIndex: Long)

    class Conversation(val address: String, val messages: List<StoredMessage>)

    /**
     * Example: with five validated messages of mine and two of theirs, trim saves my last three
     * and both of theirs, five in all.
     */
    fun encode(conversations: List<Conversation>): String =
        conversations.joinToString(RECORD) { c ->
            // Messages without a ledger index (not yet validated) are not saved.
            val body = trim(c.messages.filter { it.ledgerIndex > 0 }).joinToString(UNIT) { m ->
                listOf(escape(m.text), if (m.fromMe) "1" else "0", m.ledgerIndex.toString())
                    .joinToString(FIELD)
            }
            /**
             * The address is written unescaped, so it must not contain any separator.
             */
            listOf(c.address, body).joinToString(FIELD)
        }

    fun decode(blob: String): List<Conversation> {
        if (blob.isBlank()) return emptyList()
        return blob.split(RECORD).mapNotNull { record ->
            // Only the first separator splits the address from the message body.
            val parts = record.split(FIELD, limit = 2)
            // Records with no field separator or a blank address are dropped. This includes the
            // empty record from an empty blob.
            if (parts.size != 2 || parts[0].isBlank()) return@mapNotNull null
            // A conversation saved with no messages splits to one empty unit, which is skipped, so
            // it loads with an empty list.
            val messages = parts[1].split(UNIT).mapNotNull { unit ->
                val f = unit.split(FIELD)
                // Escaped text never holds the field separator, so a valid unit has exactly three
                // fields.
                if (f.size != 3) return@mapNotNull null
                val ledger = f[2].toLongOrNull() ?: return@mapNotNull null
                // Any flag other than "1" reads as the other side's message.
                StoredMessage(unescape(f[0]), f[1] == "1", ledger)
            }
            Conversation(parts[0], messages)
        }
    }

    /** Escape the delimiters in message text so the blob's structure is unambiguous. */
    private fun escape(s: String): String = s.replace("\\", "\\\\")
        .replace(RECORD, "\\r")
        .replace(FIELD, "\\f")
        .replace(UNIT, "\\u")

    /**
     * This reads escape pairs left to right, so `\\r` yields a backslash then `r`, not a record
     * separator. A trailing lone backslash is kept, and an unknown escape keeps only its second
     * character.
     */
    private fun unescape(s: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            if (s[i] == '\\' && i + 1 < s.length) {
                when (s[i + 1]) {
                    '\\' -> out.append('\\')
                    'r' -> out.append(RECORD)
                    'f' -> out.append(FIELD)
                    'u' -> out.append(UNIT)
                    else -> out.append(s[i + 1])
                }
                i += 2
            } else {
                out.append(s[i]); i++
            }
        }
        return out.toString()
    }
}
