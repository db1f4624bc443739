/*
 * Stand-in for SQLCipher's native library: AppGraph loads "sqlcipher" before it opens the store, as
 * the real library must be. On the JVM the Java stand-in (net.zetetic.database.sqlcipher) hands the
 * SQL to Robolectric's SQLite, so this library only has to be there; it holds no code of its own.
 */
int sqlcipher_stand_in;
