/*
 * Immutable snapshot of a seller's shop with value equality over all seven fields. This includes
 * the listings list, which is stored as passed and compared element by element under the List
 * contract.
 */
package app.spirit.identity;

import java.util.ArrayList;

/** A seller's own shop. */
public final class MyShop {
    public final String id;
    public final String handle;
    public final String displayName;
    public final String bio;
    public final String state;
    public final String suspensionNote;
    public final ArrayList<MyListing> listings;

    public MyShop(
            String id, String handle, String displayName, String bio,
            String state, String suspensionNote, ArrayList<MyListing> listings
    ) {
        this.id = id;
        this.handle = handle;
        this.displayName = displayName;
        this.bio = bio;
        this.state = state;
        this.suspensionNote = suspensionNote;
        this.listings = listings;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MyShop)) {
            return false;
        }
        MyShop shop = (MyShop) other;
        // Every field, bio and suspensionNote included, is dereferenced here and in hashCode, so
        // all must be non-null for comparison or hashing to work.
        return id.equals(shop.id) && handle.equals(shop.handle) && displayName.equals(shop.displayName)
                && bio.equals(shop.bio) && state.equals(shop.state)
                && suspensionNote.equals(shop.suspensionNote) && listings.equals(shop.listings);
    }

    @Override
    public int hashCode() {
        // Folds the same fields equals compares with factor 31 in declaration order, so equal
        // shops always hash alike.
        int result = id.hashCode();
        result = result * 31 + handle.hashCode();
        result = result * 31 + displayName.hashCode();
        result = result * 31 + bio.hashCode();
        result = result * 31 + state.hashCode();
        result = result * 31 + suspensionNote.hashCode();
        return result * 31 + listings.hashCode();
    }

    @Override
    public String toString() {
        // Appends every field, including the whole listings list through its own toString, so the
        // output grows with the number of listings.
        StringBuilder builder = new StringBuilder("MyShop(id=");
        builder.append(id);
        builder.append(", handle=");
        builder.append(handle);
        builder.append(", displayName=");
        builder.append(displayName);
        builder.append(", bio=");
        builder.append(bio);
        builder.append(", state=");
        builder.append(state);
        builder.append(", suspensionNote=");
        builder.append(suspensionNote);
        builder.append(", listings=");
        builder.append(listings);
        builder.append(")");
        return builder.toString();
    }
}
