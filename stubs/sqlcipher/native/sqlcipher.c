/* Stand-in for SQLCipher's native library: an empty libsqlcipher.so, so the app's
   System.loadLibrary("sqlcipher") succeeds on the JVM host. The database work is done by
   Android's own SQLite through the Java stand-in beside it. */
int sqlcipher_stand_in(void) { return 0; }
