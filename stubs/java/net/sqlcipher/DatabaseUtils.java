/*
 * Stand-in for net.sqlcipher.DatabaseUtils of SQLCipher for Android 3.x
 * (net.zetetic:android-database-sqlcipher). That aar holds only Android native libraries, which do
 * not load on a JVM; this stand-in hands on to android.database.sqlite, which Robolectric runs.
 * The database is therefore NOT encrypted: the password/key is accepted and ignored.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDoneException;

/** The query helpers the library calls. */
public class DatabaseUtils {

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }

    /** The first column of the first row; SQLiteDoneException when there is no row. */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLiteDoneException("not an error");
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /** The first column of the first row; SQLiteDoneException when there is no row. */
    public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLiteDoneException("not an error");
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
