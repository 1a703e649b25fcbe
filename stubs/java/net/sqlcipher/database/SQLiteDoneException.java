/*
 * Stand-in for net.sqlcipher.database.SQLiteDoneException of SQLCipher for Android 3.x
 * (net.zetetic:android-database-sqlcipher). That aar holds only Android native libraries, which do
 * not load on a JVM; this stand-in hands on to android.database.sqlite, which Robolectric runs.
 * The database is therefore NOT encrypted: the password/key is accepted and ignored.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/** A single-value query found no row. */
public class SQLiteDoneException extends SQLException {

    public SQLiteDoneException(String error) {
        super(error);
    }
}
