// Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabase (no SQLCipher native for the JVM host):
// a plain, UNENCRYPTED database over Android's own SQLite. The password is accepted and ignored.
// Only the members the app calls are here.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public final class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) { this.db = db; }

    /** Opens or creates [file]; [password] is ignored by this stand-in (no encryption). */
    public static SQLiteDatabase openOrCreateDatabase(File file, byte[] password, CursorFactory factory,
                                                      DatabaseErrorHandler errorHandler) {
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), factory,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler));
    }

    public void execSQL(String sql) { db.execSQL(sql); }

    public void execSQL(String sql, Object[] bindArgs) { db.execSQL(sql, bindArgs); }

    public Cursor rawQuery(String sql, String[] selectionArgs) { return db.rawQuery(sql, selectionArgs); }
}
