/*
 * Three constants: V3, V2_THEN_MIGRATE and NONE.
 */
package app.relay.storage;

public enum KeyFilePlan$Open {
    V3,
    V2_THEN_MIGRATE,
    NONE
}
