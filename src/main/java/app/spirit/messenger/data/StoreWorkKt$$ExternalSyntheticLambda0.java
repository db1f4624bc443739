/*
 * A no-argument function whose behaviour is chosen by a class id: id 0 asks whether a database is
 * open, any other id simply returns the stored object.
 */
package app.spirit.messenger.data;

import app.relay.storage.SecureDatabase;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class StoreWorkKt$$ExternalSyntheticLambda0 implements Function0 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ StoreWorkKt$$ExternalSyntheticLambda0(Object obj, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = obj;
    }

    public final Object invoke() {
        byte classId = this.$r8$classId;
        Object obj = this.f$0;
        switch (classId) {
            case 0:
                SecureDatabase database;
                // Anything that is not a SecureDatabase, null included, counts as absent and
                // reports true; a SecureDatabase reports its db's isOpen result, so a closed one
                // yields false.
                if (obj instanceof SecureDatabase) {
                    database = (SecureDatabase) obj;
                } else {
                    database = null;
                }
                if (database != null) {
                    return Boolean.valueOf(database.getDb().isOpen());
                }
                return true;
            default:
                return obj;
        }
    }
}
