package com.drarotec.control.messaging.data

import android.content.Context
import android.database.Cursor
import net.zetetic.database.sqlcipher.SQLiteDatabase
import java.io.File

/**
 * Encrypted local store (SQLCipher). Persists:
 *   - a string key/value table
 *   - contacts (username → AIK B64, verified, profile, presence settings)
 *   - conversations, messages, reactions and a queued text outbox.
 */
class Db private constructor(val raw: SQLiteDatabase) {

    /** String key/value store. */
    fun kvPut(k: String, v: String) = raw.execSQL("INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", arrayOf(k, v))
    fun kvGet(k: String): String? = raw.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(k)).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /** Insert a contact by username, or update its identity key (base64) and verified flag. */
    fun putContact(username: String, aikB64: String, verified: Boolean) =
        raw.execSQL(
            "INSERT INTO contacts(username,aik,verified) VALUES(?,?,?) ON CONFLICT(username) DO UPDATE SET aik=?, verified=?",
            arrayOf(username, aikB64, if (verified) 1 else 0, aikB64, if (verified) 1 else 0),
        )

    /** Store a contact's display name (trimmed). A null or blank name is ignored. */
    fun putContactDisplay(username: String, display: String?) {
        // Blank input returns early, so this cannot clear a stored display name.
        val d = display?.trim().orEmpty()
        if (d.isEmpty()) return
        raw.execSQL("UPDATE contacts SET display=? WHERE username=?", arrayOf(d, username))
    }
    /**
     * Returns null both for an unknown contact and for one with no display name.
     */
    fun contactDisplay(username: String): String? =
        raw.rawQuery("SELECT display FROM contacts WHERE username=?", arrayOf(username)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /** The contact's account id, or null until known. */
    fun contactAccountId(username: String): String? =
        raw.rawQuery("SELECT account_id FROM contacts WHERE username=?", arrayOf(username)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /** Set the contact's account id. No-op if null or blank. */
    fun setContactAccountId(username: String, accountId: String?) {
        // A stored account id cannot be cleared through this method.
        if (accountId.isNullOrBlank()) return
        raw.execSQL("UPDATE contacts SET account_id=? WHERE username=?", arrayOf(accountId, username))
    }

    /**
     * Per-contact prefs. Both default to true (auto-decrypt, require biometric), also for
     * a contact that isn't stored.
     */
    data class ContactPrefs(val autoDecrypt: Boolean = true, val requireBiometric: Boolean = true)
    fun contactPrefs(username: String): ContactPrefs =
        raw.rawQuery("SELECT auto_decrypt, require_bio FROM contacts WHERE username=?", arrayOf(username)).use { c ->
            if (c.moveToFirst()) ContactPrefs(c.getInt(0) != 0, c.getInt(1) != 0) else ContactPrefs()
        }
    /**
     * For an unknown contact this updates no row, and contactPrefs keeps returning the defaults.
     */
    fun setContactPrefs(username: String, prefs: ContactPrefs) =
        raw.execSQL(
            "UPDATE contacts SET auto_decrypt=?, require_bio=? WHERE username=?",
            arrayOf(if (prefs.autoDecrypt) 1 else 0, if (prefs.requireBiometric) 1 else 0, username),
        )

    /**
     * version and ts are 0 for an unknown contact, so any stored contact's first profile with
     * version>0 counts as newer.
     */
    data class Profile(val display: String?, val status: String?, val version: Long, val ts: Long)

    fun contactProfile(username: String): Profile =
        raw.rawQuery(
            "SELECT display, status, profile_ver, profile_ts FROM contacts WHERE username=?",
            arrayOf(username),
        ).use { c ->
            if (c.moveToFirst()) Profile(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3))
            else Profile(null, null, 0, 0)
        }

    fun contactAvatar(username: String): ByteArray? =
        raw.rawQuery("SELECT avatar FROM contacts WHERE username=?", arrayOf(username)).use { c ->
            if (c.moveToFirst()) c.getBlob(0) else null
        }

    /**
     * Apply a received profile iff (version, ts) is strictly greater than what we hold.
     * @return false for an unknown contact or a profile that isn't newer, true once applied.
     */
    fun applyContactProfile(
        username: String, version: Long, ts: Long,
        display: String?, status: String?, avatar: ByteArray?,
        clearAvatar: Boolean,
    ): Boolean {
        // The UPDATEs below would match no row for an unknown username, so the early false keeps
        // callers from treating a dropped profile as applied.
        if (!hasContact(username)) return false
        val cur = contactProfile(username)
        // Version decides first and ts only breaks a tie. Holding (3, 100): (3, 100) is rejected,
        // (3, 101) is applied, and (2, 999) is rejected even though its ts is later.
        val newer = version > cur.version || (version == cur.version && ts > cur.ts)
        if (!newer) return false
        raw.execSQL(
            "UPDATE contacts SET profile_ver=?, profile_ts=? WHERE username=?",
            arrayOf(version, ts, username),
        )
        // A null or blank display keeps the stored name. putContactDisplay would ignore it anyway.
        display?.trim()?.takeIf { it.isNotEmpty() }?.let { putContactDisplay(username, it) }
        // Unlike display, status is always overwritten, and a null or blank status is stored as
        // "". A newer profile without a status therefore clears it.
        raw.execSQL(
            "UPDATE contacts SET status=? WHERE username=?",
            arrayOf(status?.trim().orEmpty(), username),
        )
        // When both are given, a new avatar wins over clearAvatar.
        when {
            avatar != null ->
                raw.execSQL("UPDATE contacts SET avatar=? WHERE username=?", arrayOf(avatar, username))
            clearAvatar ->
                raw.execSQL("UPDATE contacts SET avatar=NULL WHERE username=?", arrayOf(username))
            else -> {} // neither: keep the stored avatar
        }
        return true
    }

    /** The contact's last-seen timestamp, or 0. */
    fun contactLastSeen(username: String): Long =
        raw.rawQuery("SELECT last_seen FROM contacts WHERE username=?", arrayOf(username)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    /** Only ever moves last_seen forward (older timestamps are ignored). */
    fun setContactLastSeen(username: String, ts: Long) =
        raw.execSQL(
            "UPDATE contacts SET last_seen=? WHERE username=? AND last_seen<?",
            arrayOf(ts, username, ts),
        )

    /** Overwrites last_seen unconditionally. */
    fun setContactLastSeenAbsolute(username: String, ts: Long) =
        raw.execSQL("UPDATE contacts SET last_seen=? WHERE username=?", arrayOf(ts, username))

    /** Per-contact share_presence value; SHARE_INHERIT when the contact isn't stored. */
    fun contactSharePresence(username: String): Int =
        raw.rawQuery("SELECT share_presence FROM contacts WHERE username=?", arrayOf(username)).use { c ->
            if (c.moveToFirst()) c.getInt(0) else SHARE_INHERIT
        }

    /**
     * The value is stored unchecked. presenceExcluded only treats 0 as excluded.
     */
    fun setContactSharePresence(username: String, value: Int) =
        raw.execSQL("UPDATE contacts SET share_presence=? WHERE username=?", arrayOf(value, username))

    /** Usernames excluded from presence sharing (share_presence=0). */
    fun presenceExcluded(): Set<String> {
        // Keeps the order the query yields. That order is not specified, since the query has no
        // ORDER BY.
        val s = LinkedHashSet<String>()
        raw.rawQuery("SELECT username FROM contacts WHERE share_presence=0", null).use { c ->
            while (c.moveToNext()) s.add(c.getString(0))
        }
        return s
    }

    /** Reset every exclusion to inherit (-1), then exclude exactly the usernames in `excluded`. */
    fun setPresenceExcluded(excluded: Set<String>) {
        // Only rows at 0 are reset, so rows set to SHARE_ON keep it. Usernames with no contact row
        // match nothing and are dropped. Example: b stored 0, excluded={a}: b becomes -1 and a
        // becomes 0.
        raw.execSQL("UPDATE contacts SET share_presence=-1 WHERE share_presence=0")
        for (u in excluded) raw.execSQL("UPDATE contacts SET share_presence=0 WHERE username=?", arrayOf(u))
    }

    fun contactAik(username: String): String? =
        raw.rawQuery("SELECT aik FROM contacts WHERE username=?", arrayOf(username))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /**
     * A contact counts as present only when its aik is non-null. putContact always writes a
     * non-null aik.
     */
    fun hasContact(username: String): Boolean = contactAik(username) != null

    fun contacts(): List<String> = buildList {
        raw.rawQuery("SELECT username FROM contacts ORDER BY username", null).use { c -> while (c.moveToNext()) add(c.getString(0)) }
    }

    /* ---- conversations ---- */

    /** A conversation row with its unread count and flags (mute/pin/archive). */
    data class Conversation(
        val other: String, val lastTs: Long, val preview: String, val unread: Int,
        val muted: Boolean = false, val pinned: Boolean = false, val archived: Boolean = false,
    )

    /**
     * On conflict only last_ts and last_preview change, so the mute, pin and archive flags
     * survive. last_ts is overwritten even by an older ts.
     */
    fun upsertConversation(other: String, ts: Long, preview: String) {
        raw.execSQL(
            "INSERT INTO conversations(other,last_ts,last_preview) VALUES(?,?,?) ON CONFLICT(other) DO UPDATE SET last_ts=?, last_preview=?",
            arrayOf(other, ts, preview, ts, preview),
        )
    }

    /** Replace a conversation's preview text in place. */
    fun setConversationPreview(other: String, preview: String) {
        // For an unknown conversation this updates nothing, and last_ts stays unchanged.
        raw.execSQL("UPDATE conversations SET last_preview=? WHERE other=?", arrayOf(preview, other))
    }

    /** Pinned conversations first, then by recency; archived ones included. */
    fun conversations(): List<Conversation> = buildList {
        // Unread counts only incoming rows with read=0. Outgoing rows are inserted with read=1 and
        // never add to it.
        raw.rawQuery(
            "SELECT c.other, c.last_ts, c.last_preview, " +
                "(SELECT count(*) FROM messages m WHERE m.other=c.other AND m.outgoing=0 AND m.read=0), " +
                "c.muted, c.pinned, c.archived " +
                "FROM conversations c ORDER BY c.pinned DESC, c.last_ts DESC",
            null,
        ).use { c ->
            while (c.moveToNext()) add(
                Conversation(
                    c.getString(0), c.getLong(1), c.getString(2) ?: "",
                    c.getInt(3), c.getInt(4) != 0, c.getInt(5) != 0, c.getInt(6) != 0,
                ),
            )
        }
    }

    /** Set one flag; the column name must be muted, pinned or archived (it is spliced into the SQL). */
    fun setConversationFlag(other: String, column: String, on: Boolean) {
        // The column name is spliced into the SQL text, so only these three literals may pass.
        // Anything else throws IllegalArgumentException before the query runs.
        require(column in setOf("muted", "pinned", "archived")) { "bad flag $column" }
        raw.execSQL("UPDATE conversations SET $column=? WHERE other=?", arrayOf(if (on) 1 else 0, other))
    }

    /**
     * A conversation that isn't stored reads as all flags off.
     */
    fun conversationFlags(other: String): Triple<Boolean, Boolean, Boolean> =
        raw.rawQuery(
            "SELECT muted, pinned, archived FROM conversations WHERE other=?", arrayOf(other),
        ).use { c ->
            if (c.moveToFirst()) Triple(c.getInt(0) != 0, c.getInt(1) != 0, c.getInt(2) != 0)
            else Triple(false, false, false)
        }

    fun isMuted(other: String): Boolean = conversationFlags(other).first

    /* ---- messages ---- */

    // contentBlob/plainCache are nullable: burnViewOnce and tombstone clear them.
    data class Msg(
        val id: Long, val other: String, val outgoing: Boolean, val ts: Long,
        val kind: String, val contentBlob: String?, val plainCache: String?,
        val state: Int = 0, val read: Boolean = false,
        // Wire message id used to match receipts and updates to this row. "" when none.
        val uid: String = "",
        // Media metadata (null for a plain text message).
        val mediaKind: String? = null, val viewOnce: Boolean = false, val opened: Boolean = false,
        // Quoted parent's wire uid (reply) — null when none.
        val replyTo: String? = null,
        // Lifecycle: edited = content replaced in place; deleted = tombstone (body/media
        // cleared, uid kept); forwarded = marked as forwarded.
        val edited: Boolean = false, val deleted: Boolean = false, val forwarded: Boolean = false,
        // Path of the media file on the device; null when there is none.
        val localPath: String? = null,
        // Download lifecycle: Dl.NONE → RUNNING → DONE | FAILED.
        val dlState: Int = 0,
    )

    fun insertMessage(
        other: String, outgoing: Boolean, ts: Long, kind: String, contentBlob: String?, plainCache: String?,
        state: Int = State.PENDING, uid: String = "", mediaKind: String? = null, viewOnce: Boolean = false,
        replyTo: String? = null, forwarded: Boolean = false, localPath: String? = null, dlState: Int = Dl.NONE,
    ): Long {
        // Outgoing rows are born "read" (by us); incoming rows start unread.
        val readFlag = if (outgoing) 1 else 0
        /**
         * The column list and the argument array must stay in the same order.
         */
        raw.execSQL(
            "INSERT INTO messages(other,outgoing,ts,kind,content_blob,plain_cache,state,read,uid,media_kind,view_once,reply_to,forwarded,local_path,dl_state) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf(
                other, if (outgoing) 1 else 0, ts, kind, contentBlob, plainCache, state, readFlag, uid,
                mediaKind, if (viewOnce) 1 else 0, replyTo, if (forwarded) 1 else 0, localPath, dlState,
            ),
        )
        /**
         * last_insert_rowid() is per connection, so it must run right after the INSERT on the same
         * handle to return this row's id.
         */
        return raw.rawQuery("SELECT last_insert_rowid()", null).use { c -> if (c.moveToFirst()) c.getLong(0) else -1 }
    }

    fun setMessageState(id: Long, state: Int) =
        raw.execSQL("UPDATE messages SET state=? WHERE id=?", arrayOf(state, id))

    /** Advance our outgoing row by wire uid — forward-only (never regress). */
    fun advanceStateByUid(other: String, uid: String, state: Int) =
        raw.execSQL("UPDATE messages SET state=? WHERE other=? AND uid=? AND outgoing=1 AND state<?",
            arrayOf(state, other, uid, state))

    /**
     * Rows without a wire uid hold "", so an empty uid matches every such row and readOne returns
     * the first one.
     */
    fun messageByUid(other: String, uid: String): Msg? =
        raw.rawQuery("${MSG_COLUMNS} WHERE other=? AND uid=?", arrayOf(other, uid)).use { readOne(it) }

    /** Mark every unread message received in this conversation as read. */
    fun markConversationRead(other: String) =
        raw.execSQL("UPDATE messages SET read=1 WHERE other=? AND outgoing=0 AND read=0", arrayOf(other))

    /** The ts of our newest UNREAD incoming message in this conversation, or 0. */
    fun unreadIncomingMaxTs(other: String): Long =
        raw.rawQuery("SELECT max(ts) FROM messages WHERE other=? AND outgoing=0 AND read=0", arrayOf(other)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    /** Advance OUR outgoing messages up to and including `upToTs` to READ — monotonically
     *  (only ever raises the state, never regresses a receipt). Returns the rows advanced. */
    fun markOutgoingRead(other: String, upToTs: Long): Int {
        // ts<=upToTs covers every outgoing row up to the receipt. The state<READ guard makes a
        // repeated or older receipt change nothing and count 0.
        raw.execSQL(
            "UPDATE messages SET state=? WHERE other=? AND outgoing=1 AND ts<=? AND state<?",
            arrayOf(State.READ, other, upToTs, State.READ),
        )
        // changes() counts the rows touched by the most recent statement on this connection, so
        // nothing may run between the UPDATE and this read.
        return raw.rawQuery("SELECT changes()", null).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /** Downgrade every READ state to DELIVERED. */
    fun dropReadStates() =
        raw.execSQL("UPDATE messages SET state=? WHERE state=?", arrayOf(State.DELIVERED, State.READ))

    /** Hard-delete one message. */
    fun deleteMessage(id: Long) = raw.execSQL("DELETE FROM messages WHERE id=?", arrayOf(id))

    /** Tombstone a message: clear the body, plaintext cache, local file path and media fields,
     *  and record deleted=1. The uid is kept. */
    fun tombstone(other: String, uid: String) = raw.execSQL(
        "UPDATE messages SET deleted=1, content_blob=NULL, plain_cache=NULL, local_path=NULL, " +
            "dl_state=0, media_kind=NULL, view_once=0 WHERE other=? AND uid=?",
        arrayOf(other, uid),
    )

    /** Replace a message's content in place. `edited` sets the edited flag. */
    fun setContentBlob(id: Long, blob: String?, edited: Boolean) =
        raw.execSQL("UPDATE messages SET content_blob=?, edited=? WHERE id=?", arrayOf(blob, if (edited) 1 else 0, id))

    /**
     * Replace content and plaintext cache of the message with this uid in this conversation.
     * Keeps `ts` and marks edited=1.
     */
    fun setContentBlobByUid(other: String, uid: String, contentBlob: String?, plainCache: String?) =
        raw.execSQL(
            "UPDATE messages SET content_blob=?, plain_cache=?, edited=1 WHERE other=? AND uid=?",
            arrayOf(contentBlob, plainCache, other, uid),
        )

    /** Set/clear a media row's local file and its download state (Dl.*). */
    fun setLocalPath(id: Long, path: String?, dlState: Int) =
        raw.execSQL("UPDATE messages SET local_path=?, dl_state=? WHERE id=?", arrayOf(path, dlState, id))

    /** Mark a view-once message opened and clear its content, plaintext cache and local file
     *  path. The row survives as an "opened" marker. */
    fun burnViewOnce(id: Long) =
        raw.execSQL("UPDATE messages SET opened=1, content_blob=NULL, plain_cache=NULL, local_path=NULL, dl_state=0 WHERE id=?", arrayOf(id))

    /** Mark one of our own outgoing messages opened by the contact. Idempotent; outgoing-only
     *  so it can never flip an inbound item. */
    fun markOpenedByUid(other: String, uid: String) =
        raw.execSQL("UPDATE messages SET opened=1 WHERE other=? AND uid=? AND outgoing=1", arrayOf(other, uid))

    /**
     * The id is bound as text. The INTEGER PRIMARY KEY affinity makes SQLite compare it as a
     * number.
     */
    fun message(id: Long): Msg? =
        raw.rawQuery("$MSG_COLUMNS WHERE id=?", arrayOf(id.toString())).use { readOne(it) }

    fun messages(other: String): List<Msg> = buildList {
        // Equal timestamps fall back to id, i.e. insertion order.
        raw.rawQuery("$MSG_COLUMNS WHERE other=? ORDER BY ts ASC, id ASC", arrayOf(other)).use { c ->
            while (c.moveToNext()) add(readRow(c))
        }
    }

    /**
     * Returns the first row the cursor yields when several rows match.
     */
    private fun readOne(c: Cursor): Msg? = if (c.moveToFirst()) readRow(c) else null

    /**
     * Indices must follow MSG_COLUMNS exactly. outgoing is true only for 1, and a null uid reads
     * as "".
     */
    private fun readRow(c: Cursor) = Msg(
        c.getLong(0), c.getString(1), c.getInt(2) == 1, c.getLong(3), c.getString(4),
        c.getString(5), c.getString(6), c.getInt(7), c.getInt(8) != 0, c.getString(9) ?: "",
        c.getString(10), c.getInt(11) != 0, c.getInt(12) != 0,
        c.getString(13), c.getInt(14) != 0, c.getInt(15) != 0, c.getInt(16) != 0, c.getString(17), c.getInt(18),
    )

    /* ---------------- emoji reactions ---------------- */

    data class Reaction(val uid: String, val actor: String, val emoji: String, val ts: Long)

    /** Upsert a reaction (last one wins per actor). */
    fun putReaction(uid: String, actor: String, emoji: String, ts: Long) =
        raw.execSQL(
            "INSERT INTO reactions(uid,actor,emoji,ts) VALUES(?,?,?,?) ON CONFLICT(uid,actor) DO UPDATE SET emoji=?, ts=?",
            arrayOf(uid, actor, emoji, ts, emoji, ts),
        )

    fun removeReaction(uid: String, actor: String) =
        raw.execSQL("DELETE FROM reactions WHERE uid=? AND actor=?", arrayOf(uid, actor))

    /** The emoji `actor` put on `uid`, or null if none. */
    fun reactionOf(uid: String, actor: String): String? =
        raw.rawQuery("SELECT emoji FROM reactions WHERE uid=? AND actor=?", arrayOf(uid, actor))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /** All reactions of one conversation, grouped by message uid, oldest first. */
    fun reactionsOf(other: String): Map<String, List<Reaction>> {
        val out = HashMap<String, MutableList<Reaction>>()
        // Reactions whose uid matches no message in this conversation are left out. Keys are in no
        // particular order; each list is ordered by ts.
        raw.rawQuery(
            "SELECT r.uid, r.actor, r.emoji, r.ts FROM reactions r JOIN messages m ON m.uid = r.uid AND m.other = ? ORDER BY r.ts ASC",
            arrayOf(other),
        ).use { c -> while (c.moveToNext()) out.getOrPut(c.getString(0)) { ArrayList() }.add(Reaction(c.getString(0), c.getString(1), c.getString(2), c.getLong(3))) }
        return out
    }

    /* ---------------- local text outbox ----------------
     *
     * Persistent queue of texts per contact and kind, retried on a back-off schedule until
     * removed with outboxDelete.
     */

    data class OutboxItem(val id: Long, val other: String, val text: String, val kind: String, val attempts: Int)

    /** Queue a text for the contact. Adds nothing and returns false while an item of the same
     *  `kind` is already queued for that contact. */
    fun enqueueOutbox(other: String, text: String, kind: String): Boolean {
        /**
         * There is no unique constraint on (other, kind), so this lookup is the only thing keeping
         * one item per pair. The early return still closes the cursor through use.
         */
        raw.rawQuery(
            "SELECT 1 FROM outbox WHERE other=? AND kind=? LIMIT 1", arrayOf(other, kind),
        ).use { if (it.moveToFirst()) return false }
        /**
         * next_ts=0 makes the item due on the first outboxDue call.
         */
        raw.execSQL(
            "INSERT INTO outbox(other,text,kind,attempts,next_ts,created_ts) VALUES(?,?,?,0,0,?)",
            arrayOf(other, text, kind, System.currentTimeMillis()),
        )
        return true
    }

    /** Queue the LATEST text for a contact+kind: replaces a queued one (and resets its
     *  attempts and due time), or inserts a new item. */
    fun enqueueOutboxLatest(other: String, text: String, kind: String) {
        // If several items exist for this pair, only the first row returned is rewritten.
        val id = raw.rawQuery("SELECT id FROM outbox WHERE other=? AND kind=? LIMIT 1", arrayOf(other, kind)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        }
        // Resetting attempts and next_ts makes the replaced text due at once. created_ts keeps the
        // original enqueue time.
        if (id != null) raw.execSQL("UPDATE outbox SET text=?, attempts=0, next_ts=0 WHERE id=?", arrayOf(text, id))
        else raw.execSQL(
            "INSERT INTO outbox(other,text,kind,attempts,next_ts,created_ts) VALUES(?,?,?,0,0,?)",
            arrayOf(other, text, kind, System.currentTimeMillis()),
        )
    }

    /** Due queued texts (next_ts <= now), oldest first. */
    fun outboxDue(now: Long): List<OutboxItem> = buildList {
        // now is bound as text, and next_ts's INTEGER affinity makes the comparison numeric.
        // AUTOINCREMENT never reuses ids, so id order is enqueue order.
        raw.rawQuery(
            "SELECT id,other,text,kind,attempts FROM outbox WHERE next_ts<=? ORDER BY id ASC", arrayOf(now.toString()),
        ).use { c -> while (c.moveToNext()) add(OutboxItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4))) }
    }

    /** Number of queued items. */
    fun outboxPendingCount(): Int =
        raw.rawQuery("SELECT count(*) FROM outbox", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Mark delivered (or abandoned). */
    fun outboxDelete(id: Long) = raw.execSQL("DELETE FROM outbox WHERE id=?", arrayOf(id))

    /** Record a failed attempt and schedule the next due time. */
    fun outboxDefer(id: Long, attempts: Int, nextTs: Long) =
        raw.execSQL("UPDATE outbox SET attempts=?, next_ts=? WHERE id=?", arrayOf(attempts, nextTs, id))

    /** `messages.state` — a message's delivery lifecycle. */
    object State {
        // The forward-only updates compare with state<?, so these values must stay in ascending
        // lifecycle order.
        const val PENDING = 0   // not yet sent
        const val SENT = 1      // sent
        const val DELIVERED = 2 // delivered to the peer
        const val READ = 3      // read by the peer
    }

    /** `messages.dl_state` — the download lifecycle of a media message. */
    object Dl {
        /**
         * NONE must stay 0, because tombstone, burnViewOnce and the column default write a literal
         * 0.
         */
        const val NONE = 0
        const val RUNNING = 1
        const val DONE = 2
        const val FAILED = 3
    }

    /** `messages.media_kind` values. */
    object Media {
        const val IMAGE = "IMAGE"; const val FILE = "FILE"; const val VOICE = "VOICE"; const val VIDEO = "VIDEO"
    }

    companion object {
        /** `contacts.share_presence`: -1 inherit (the column default), 0 excluded, 1 on. */
        const val SHARE_INHERIT = -1; const val SHARE_OFF = 0; const val SHARE_ON = 1

        // ONE column list + row decoder for messages. Adding a column means touching
        // exactly these two places (the column list must match readRow's index order).
        private const val MSG_COLUMNS =
            "SELECT id,other,outgoing,ts,kind,content_blob,plain_cache,state,read,uid," +
                "media_kind,view_once,opened,reply_to,edited,deleted,forwarded,local_path,dl_state FROM messages"

        /** The process-wide handle (one SQLCipher open). */
        @Volatile private var instance: Db? = null
        @Volatile private var loaded = false

        /**
         * Open (or create) the encrypted DB with [passphrase] once and return the shared
         * handle on every later call (double-checked under the companion's lock).
         */
        fun get(context: Context, passphrase: ByteArray): Db {
            // Lock-free fast path. @Volatile makes an instance published inside the lock visible
            // here.
            instance?.let { return it }
            synchronized(this) {
                // Checked again under the lock, because another thread may have opened the
                // database while this one waited.
                instance?.let { return it }
                // loaded is only written under the lock, so the native library is loaded at most
                // once per process.
                if (!loaded) {
                    System.loadLibrary("sqlcipher")
                    loaded = true
                }
                val f = File(context.filesDir, "aegis_messenger.db")
                // Only the first successful call uses passphrase and context. Later calls return
                // the cached handle and ignore both.
                val raw = SQLiteDatabase.openOrCreateDatabase(f, passphrase, null, null)
                // Runs on each first open in a process. Every step is idempotent through IF NOT
                // EXISTS or addColumn's check.
                migrate(raw)
                return Db(raw).also { instance = it }
            }
        }

        private fun migrate(raw: SQLiteDatabase) {
            raw.execSQL("CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT)")
            raw.execSQL("CREATE TABLE IF NOT EXISTS identities(addr TEXT PRIMARY KEY, identity BLOB)")
            raw.execSQL("CREATE TABLE IF NOT EXISTS sessions(addr TEXT PRIMARY KEY, record BLOB)")
            raw.execSQL("CREATE TABLE IF NOT EXISTS prekeys(id INTEGER PRIMARY KEY, record BLOB)")
            raw.execSQL("CREATE TABLE IF NOT EXISTS signed_prekeys(id INTEGER PRIMARY KEY, record BLOB)")
            raw.execSQL("CREATE TABLE IF NOT EXISTS kyber_prekeys(id INTEGER PRIMARY KEY, record BLOB)")
            raw.execSQL("CREATE TABLE IF NOT EXISTS contacts(username TEXT PRIMARY KEY, aik TEXT, verified INTEGER DEFAULT 0)")
            addColumn(raw, "contacts", "display", "TEXT")
            // SQLite's ADD COLUMN needs a non-null default with NOT NULL. Existing contacts get 1,
            // which matches ContactPrefs' defaults.
            addColumn(raw, "contacts", "auto_decrypt", "INTEGER NOT NULL DEFAULT 1")
            addColumn(raw, "contacts", "require_bio", "INTEGER NOT NULL DEFAULT 1")
            addColumn(raw, "contacts", "avatar", "BLOB")
            addColumn(raw, "contacts", "status", "TEXT")
            addColumn(raw, "contacts", "profile_ver", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "contacts", "profile_ts", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "contacts", "last_seen", "INTEGER NOT NULL DEFAULT 0")
            // -1 = share presence with this contact (the default), 0 = excluded.
            addColumn(raw, "contacts", "share_presence", "INTEGER NOT NULL DEFAULT -1")
            addColumn(raw, "contacts", "account_id", "TEXT")
            raw.execSQL("CREATE TABLE IF NOT EXISTS conversations(other TEXT PRIMARY KEY, last_ts INTEGER, last_preview TEXT)")
            addColumn(raw, "conversations", "muted", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "conversations", "pinned", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "conversations", "archived", "INTEGER NOT NULL DEFAULT 0")
            // Base table; later columns are added one by one so existing installs get them too.
            raw.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY AUTOINCREMENT, other TEXT, outgoing INTEGER, ts INTEGER, kind TEXT, content_blob TEXT, plain_cache TEXT)")
            addColumn(raw, "messages", "state", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "messages", "read", "INTEGER NOT NULL DEFAULT 0")
            // Rows that existed before this column was added read ''. That is the same value
            // insertMessage stores when no wire uid is given.
            addColumn(raw, "messages", "uid", "TEXT NOT NULL DEFAULT ''")
            addColumn(raw, "messages", "media_kind", "TEXT")                 // null = plain text message
            addColumn(raw, "messages", "view_once", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "messages", "opened", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "messages", "reply_to", "TEXT")                   // quoted parent's wire uid
            addColumn(raw, "messages", "edited", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "messages", "deleted", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "messages", "forwarded", "INTEGER NOT NULL DEFAULT 0")
            addColumn(raw, "messages", "local_path", "TEXT")                 // media on the device
            addColumn(raw, "messages", "dl_state", "INTEGER NOT NULL DEFAULT 0")     // Dl.*
            // Serves the per-conversation listing ordered by ts.
            raw.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_other_ts ON messages(other, ts)")
            // Serves the lookups by (other, uid) used by receipts, edits, tombstones and opened
            // markers.
            raw.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_uid ON messages(other, uid)")
            // Emoji reactions: one row per (uid, actor) — latest wins.
            raw.execSQL("CREATE TABLE IF NOT EXISTS reactions(uid TEXT NOT NULL, actor TEXT NOT NULL, emoji TEXT NOT NULL, ts INTEGER NOT NULL, PRIMARY KEY(uid, actor))")
            // Local text outbox; `id` orders the drain oldest-first.
            raw.execSQL("CREATE TABLE IF NOT EXISTS outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, other TEXT, text TEXT, kind TEXT, attempts INTEGER DEFAULT 0, next_ts INTEGER DEFAULT 0, created_ts INTEGER)")
        }

        /** Add a column unless `PRAGMA table_info` already lists it. */
        private fun addColumn(raw: SQLiteDatabase, table: String, col: String, type: String) {
            val found = raw.rawQuery("PRAGMA table_info($table)", null).use { c ->
                var hit = false
                while (c.moveToNext()) if (c.getString(1) == col) { hit = true; break }
                hit
            }
            // SQLite has no ADD COLUMN IF NOT EXISTS, hence the check above. New columns are
            // appended at the end of the table.
            if (!found) raw.execSQL("ALTER TABLE $table ADD COLUMN $col $type")
        }
    }
}
