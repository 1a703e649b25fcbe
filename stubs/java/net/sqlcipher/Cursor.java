/*
 * Stand-in for net.sqlcipher.Cursor of SQLCipher for Android 3.x
 * (net.zetetic:android-database-sqlcipher). That aar holds only Android native libraries, which do
 * not load on a JVM; this stand-in hands on to android.database.sqlite, which Robolectric runs.
 * The database is therefore NOT encrypted: the password/key is accepted and ignored.
 */
package net.sqlcipher;

/** As in SQLCipher, an android.database.Cursor. */
public interface Cursor extends android.database.Cursor {
}
