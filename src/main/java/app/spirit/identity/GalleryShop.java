/*
 * Validated shop reference: the constructor rejects any id or handle of the wrong shape, so every
 * instance holds a well-formed pair.
 */
package app.spirit.identity;

import java.util.regex.Pattern;

/** A shop reference: a validated shop id and handle. */
public final class GalleryShop {
    public final String shopId;
    public final String handle;

    public GalleryShop(String shopId, String handle) {
        this.shopId = shopId;
        this.handle = handle;
        // Both must match: 22 characters after "shop_", and a 3–30 character lowercase handle. A
        // handle such as "Ab" fails and throws "shop".
        if (Pattern.compile("^shop_[A-Za-z0-9_-]{22}$").matcher(this.shopId).matches() && Pattern.compile("^[a-z0-9_]{3,30}$").matcher(this.handle).matches()) {
            return;
        }
        throw new IllegalArgumentException("shop");
    }
}
