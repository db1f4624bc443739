/*
 * Each constant carries its own alias string in the final alias field.
 */
package app.relay.storage;

/** The two Spirit keys, each under its own keystore alias. */
public enum SpiritKeystore$Purpose {
    SpiritMode("spirit.mode.v1"),
    ProtectedMedia("protected.media.v1");

    public final String alias;

    SpiritKeystore$Purpose(String alias) {
        this.alias = alias;
    }
}
