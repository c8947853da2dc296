/*
 * Realm migration callback whose migrate body is empty, so a schema version change runs no schema
 * or data steps.
 */
package com.tormemex.app.android.models.realm;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class Migration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }
}
