/*
 * Two constants: REMIGRATE and UNLOCK_FROM_V2_RECOVERY_REQUIRED.
 */
package app.relay.storage;

public enum KeyFilePlan$V3Failed {
    REMIGRATE,
    UNLOCK_FROM_V2_RECOVERY_REQUIRED
}
