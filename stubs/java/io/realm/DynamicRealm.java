// Stand-in for Realm (io.realm), in-memory, for running the app under Robolectric. Not the real library:
// real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

/** Only a type here: the in-memory store starts empty in each process, so no migration ever runs. */
public final class DynamicRealm {
    private DynamicRealm() {
    }
}
