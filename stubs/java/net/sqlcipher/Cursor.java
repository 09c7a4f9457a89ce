/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the AAR's native code can't load on this host).
 * Same role as in SQLCipher: the cursor type its SQLiteDatabase returns, an android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
