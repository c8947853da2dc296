// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

/** Case sensitivity of string conditions; the app only asks for case-insensitive ones. */
public enum Case {
    INSENSITIVE
}
