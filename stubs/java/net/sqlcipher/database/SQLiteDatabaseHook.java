/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseHook of SQLCipher for Android 3.x
 * (net.zetetic:android-database-sqlcipher). That aar holds only Android native libraries, which do
 * not load on a JVM; this stand-in hands on to android.database.sqlite, which Robolectric runs.
 * The database is therefore NOT encrypted: the password/key is accepted and ignored.
 */
package net.sqlcipher.database;

/** Called on each open, before and after the key would be applied (here: one after the other). */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
