/*
 * The key-file plans: which key file an unlock opens, and what follows when the v3 file fails.
 */
package app.relay.storage;

public final class KeyFilePlan {
    private KeyFilePlan() {
    }

    /*
     * Three constants: V3, V2_THEN_MIGRATE and NONE.
     */
    public enum Open {
        V3,
        V2_THEN_MIGRATE,
        NONE
    }

    /*
     * Two constants: REMIGRATE and UNLOCK_FROM_V2_RECOVERY_REQUIRED.
     */
    public enum V3Failed {
        REMIGRATE,
        UNLOCK_FROM_V2_RECOVERY_REQUIRED
    }
}
