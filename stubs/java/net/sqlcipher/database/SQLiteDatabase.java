/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android 3.x
 * (net.zetetic:android-database-sqlcipher). That aar holds only Android native libraries, which do
 * not load on a JVM; this stand-in hands on to android.database.sqlite, which Robolectric runs.
 * The database is therefore NOT encrypted: the password/key is accepted and ignored, and the
 * SQLCipher-only SQL (PRAGMA key/rekey/cipher_*, which plain SQLite ignores; ATTACH ... KEY and
 * sqlcipher_export, which only the legacy-database migrations use) has no cipher effect.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

import java.io.File;
import java.util.function.Supplier;

/** A database connection: the members the library calls, handed on to android.database.sqlite. */
public class SQLiteDatabase {

    /** Only ever passed as null by the library. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return call(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)));
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase database = call(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags)));
        // Both hook calls run back to back with no key set between them, whereas SQLCipher keys
        // the database between preKey and postKey.
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public int getVersion() {
        return call(db::getVersion);
    }

    public void setVersion(int version) {
        run(() -> db.setVersion(version));
    }

    public void close() {
        db.close();
    }

    public void execSQL(String sql) {
        run(() -> db.execSQL(sql));
    }

    public void execSQL(String sql, Object[] bindArgs) {
        run(() -> db.execSQL(sql, bindArgs));
    }

    /** SQLCipher runs this without preparing it; plain SQLite is given it as a statement. */
    public void rawExecSQL(String sql) {
        run(() -> db.execSQL(sql));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return call(() -> new CipherCursor(db.rawQuery(sql, selectionArgs)));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return call(() -> new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return call(() -> new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.insert(table, nullColumnHack, values));
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        return call(() -> db.replaceOrThrow(table, nullColumnHack, initialValues));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return call(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> db.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        run(db::beginTransaction);
    }

    public void setTransactionSuccessful() {
        run(db::setTransactionSuccessful);
    }

    public void endTransaction() {
        run(db::endTransaction);
    }

    /** Runs a call on the Android database, turning its SQL errors into SQLCipher's. */
    static <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (android.database.sqlite.SQLiteDoneException e) {
            throw (SQLiteDoneException) new SQLiteDoneException(e.getMessage()).initCause(e);
        } catch (android.database.SQLException e) {
            // Every other Android SQL error becomes this base SQLException, whereas SQLCipher
            // throws its own SQLiteException subclasses, such as SQLiteConstraintException, which
            // catch blocks for those subclasses won't see here.
            throw (SQLException) new SQLException(e.getMessage()).initCause(e);
        }
    }

    private static void run(Runnable action) {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** An Android cursor seen as SQLCipher's. */
    private static class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
