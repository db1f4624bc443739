/*
 * R8 outline held under a CameraX class name: string joins and a hash step lifted out of the
 * project's own toString and hashCode code.
 */
package androidx.camera.camera2.pipe;

public final class CameraId$$ExternalSyntheticOutline0 {
    private CameraId$$ExternalSyntheticOutline0() {}

    public static String m(String a, String b, String c) {
        return a + b + c;
    }

    public static String m(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** One step of a data-class hash: (hash so far + the field's hash) times the multiplier. */
    public static int m(String field, int hash, int multiplier) {
        return (hash + field.hashCode()) * multiplier;
    }
}
