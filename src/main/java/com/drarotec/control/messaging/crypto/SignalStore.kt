/*
 * Implements libsignal's SignalProtocolStore on a SQLite database reached through Db.raw, keeping
 * identities, one-time prekeys, signed prekeys, Kyber prekeys and sessions as serialized blobs in
 * separate tables. Remote parties are keyed by the string built in key, while the prekey tables
 * are keyed by integer id. Every read goes through getBlob or allBlobs, which take the first
 * column of each row, and writes use INSERT OR REPLACE, so storing the same key twice overwrites
 * the earlier row. The local identity pair and registration id are held in memory and returned as
 * given.
 */
package com.drarotec.control.messaging.crypto

import com.drarotec.control.messaging.data.Db

import java.util.UUID

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/** SQLite-backed Signal protocol store (identity keys, prekeys, sessions). */
class SignalStore(
    private val db: Db,
    private val identity: IdentityKeyPair,
    private val registrationId: Int,
) : SignalProtocolStore {

    /**
     * Joins name and device id, so name "user" with device 3 becomes "user__3"; the identities and
     * sessions tables are keyed by this string.
     */
    private fun key(a: SignalProtocolAddress) = "${a.name}__${a.deviceId}"

    override fun getIdentityKeyPair(): IdentityKeyPair = identity
    override fun getLocalRegistrationId(): Int = registrationId

    /**
     * Reads the old key before the write, because comparing afterwards would always see the new
     * bytes. The row is overwritten in both outcomes, and REPLACED_EXISTING is reported only when
     * an earlier, different key was present.
     */
    override fun saveIdentity(addr: SignalProtocolAddress, id: IdentityKey): IdentityKeyStore.IdentityChange {
        val existing = getBlob("SELECT identity FROM identities WHERE addr=?", key(addr))
        db.raw.execSQL(
            "INSERT OR REPLACE INTO identities(addr,identity) VALUES(?,?)", arrayOf(key(addr), id.serialize()),
        )
        return if (existing == null || existing.contentEquals(id.serialize()))
            IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        else IdentityKeyStore.IdentityChange.REPLACED_EXISTING
    }

    override fun isTrustedIdentity(addr: SignalProtocolAddress, id: IdentityKey, direction: IdentityKeyStore.Direction): Boolean {
        // Trust on first use; a known identity must match the stored key.
        val existing = getBlob("SELECT identity FROM identities WHERE addr=?", key(addr)) ?: return true
        // Compares serialized bytes; the direction argument is not consulted, so sending and
        // receiving follow the same rule.
        return existing.contentEquals(id.serialize())
    }

    override fun getIdentity(addr: SignalProtocolAddress): IdentityKey? =
        getBlob("SELECT identity FROM identities WHERE addr=?", key(addr))?.let { IdentityKey(it) }

    /**
     * A missing row becomes InvalidKeyIdException rather than null, since the return type is
     * non-nullable.
     */
    override fun loadPreKey(id: Int): PreKeyRecord =
        getBlob("SELECT record FROM prekeys WHERE id=?", id.toString())?.let { PreKeyRecord(it) }
            ?: throw InvalidKeyIdException("no prekey $id")

    override fun storePreKey(id: Int, record: PreKeyRecord) {
        db.raw.execSQL("INSERT OR REPLACE INTO prekeys(id,record) VALUES(?,?)", arrayOf(id, record.serialize()))
    }
    /**
     * Presence is tested by fetching the whole record and checking for null.
     */
    override fun containsPreKey(id: Int): Boolean = getBlob("SELECT record FROM prekeys WHERE id=?", id.toString()) != null
    /**
     * Deleting an id that has no row changes nothing and raises no error.
     */
    override fun removePreKey(id: Int) { db.raw.execSQL("DELETE FROM prekeys WHERE id=?", arrayOf(id)) }

    override fun loadSignedPreKey(id: Int): SignedPreKeyRecord =
        getBlob("SELECT record FROM signed_prekeys WHERE id=?", id.toString())?.let { SignedPreKeyRecord(it) }
            ?: throw InvalidKeyIdException("no signed prekey $id")
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        allBlobs("SELECT record FROM signed_prekeys").map { SignedPreKeyRecord(it) }
    override fun storeSignedPreKey(id: Int, record: SignedPreKeyRecord) {
        db.raw.execSQL("INSERT OR REPLACE INTO signed_prekeys(id,record) VALUES(?,?)", arrayOf(id, record.serialize()))
    }
    override fun containsSignedPreKey(id: Int): Boolean = getBlob("SELECT record FROM signed_prekeys WHERE id=?", id.toString()) != null
    override fun removeSignedPreKey(id: Int) { db.raw.execSQL("DELETE FROM signed_prekeys WHERE id=?", arrayOf(id)) }

    override fun loadKyberPreKey(id: Int): KyberPreKeyRecord =
        getBlob("SELECT record FROM kyber_prekeys WHERE id=?", id.toString())
            ?.let { KyberPreKeyRecord(it) }
            ?: throw InvalidKeyIdException("no kyber prekey $id")

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        allBlobs("SELECT record FROM kyber_prekeys").map { KyberPreKeyRecord(it) }

    override fun storeKyberPreKey(id: Int, record: KyberPreKeyRecord) {
        db.raw.execSQL("INSERT OR REPLACE INTO kyber_prekeys(id,record) VALUES(?,?)", arrayOf(id, record.serialize()))
    }
    override fun containsKyberPreKey(id: Int): Boolean = getBlob("SELECT record FROM kyber_prekeys WHERE id=?", id.toString()) != null
    override fun markKyberPreKeyUsed(id: Int, baseKeyId: Int, baseKey: ECPublicKey) {}

    /**
     * With no stored row this returns a fresh empty SessionRecord, so callers that must tell a new
     * contact from a known one use containsSession instead.
     */
    override fun loadSession(addr: SignalProtocolAddress): SessionRecord =
        getBlob("SELECT record FROM sessions WHERE addr=?", key(addr))?.let { SessionRecord(it) } ?: SessionRecord()
    /**
     * Runs one query per address and throws NoSessionException at the first missing one, so no
     * partial list is returned.
     */
    override fun loadExistingSessions(addrs: List<SignalProtocolAddress>): List<SessionRecord> =
        addrs.map { a -> getBlob("SELECT record FROM sessions WHERE addr=?", key(a))?.let { SessionRecord(it) }
            ?: throw NoSessionException("no session for $a") }
    override fun getSubDeviceSessions(name: String): List<Int> = emptyList()
    override fun storeSession(addr: SignalProtocolAddress, record: SessionRecord) {
        db.raw.execSQL("INSERT OR REPLACE INTO sessions(addr,record) VALUES(?,?)", arrayOf(key(addr), record.serialize()))
    }
    override fun containsSession(addr: SignalProtocolAddress): Boolean = getBlob("SELECT record FROM sessions WHERE addr=?", key(addr)) != null
    override fun deleteSession(addr: SignalProtocolAddress) { db.raw.execSQL("DELETE FROM sessions WHERE addr=?", arrayOf(key(addr))) }
    override fun deleteAllSessions(name: String) {
        // Exact prefix match, so wildcard or case-folded names don't match other users.
        val prefix = "${name}__"
        // With name "user" the prefix "user__" has length 6, so "user__2" matches while "user2__1"
        // does not, because its first six characters are "user2_".
        db.raw.execSQL("DELETE FROM sessions WHERE substr(addr, 1, length(?)) = ?", arrayOf(prefix, prefix))
    }

    // Sender keys are not persisted.
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {}
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? = null

    /**
     * Binds one string argument and returns column 0 of the first row, or null when there are no
     * rows; use closes the cursor even if reading throws.
     */
    private fun getBlob(sql: String, arg: String): ByteArray? =
        db.raw.rawQuery(sql, arrayOf(arg)).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }

    /**
     * The cursor starts before the first row, so the moveToNext loop visits every row once, and an
     * empty table yields an empty list.
     */
    private fun allBlobs(sql: String): List<ByteArray> =
        db.raw.rawQuery(sql, null).use { c -> buildList { while (c.moveToNext()) add(c.getBlob(0)) } }
}
