/*
 * R8 outline: string joins and a hash step that the optimizer lifted out of the project's own
 * toString, hashCode and URL code into one shared holder.
 */
package app.relay.crypto;

public final class PreKeyBundle$$ExternalSyntheticOutline0 {
    private PreKeyBundle$$ExternalSyntheticOutline0() {}

    public static String m(String a, String b) {
        return a + b;
    }

    public static String m(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** One step of a data-class hash: (hash so far + the field's hash) times the multiplier. */
    public static int m(String field, int hash, int multiplier) {
        return (hash + field.hashCode()) * multiplier;
    }
}
