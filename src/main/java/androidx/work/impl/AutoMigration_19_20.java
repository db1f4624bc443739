/*
 * The app's own holder under this library name: R8 merged several companion objects into it,
 * told apart by the id each one is built with (ListingReviews' companion is 18).
 */
package androidx.work.impl;

public final class AutoMigration_19_20 {
    public final byte id;

    public AutoMigration_19_20(byte id) {
        this.id = id;
    }
}
