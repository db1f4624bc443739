/*
 * Wraps a supplier function and uses it in two roles. As a popup position provider, it offsets the
 * popup from its anchor by the offset the supplier returns. As a keyring source, it reads the
 * vault's first entry and seals data. Each call invokes the supplier afresh, so nothing is cached
 * between calls.
 */
package app.spirit.messenger.data;

import androidx.compose.foundation.contextmenu.ContextMenuPopupPositionProviderKt;
import androidx.compose.ui.unit.IntOffset;
import androidx.compose.ui.unit.IntRect;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.compose.ui.window.PopupPositionProvider;

import app.relay.storage.SealedFieldsKt;
import app.relay.storage.SpiritKeyring;

import kotlin.jvm.functions.Function0;

/**
 * Reaches the vault through the keyring the given function supplies.
 */
public final class KeyringSpiritModeAccess implements PopupPositionProvider {

    public final Function0 keyring;

    public KeyringSpiritModeAccess(Function0 keyring) {
        this.keyring = keyring;
    }

    /** Places the popup at the offset the function returns, relative to the anchor. */
    @Override
    public long calculatePosition_llwVHH4(IntRect anchorBounds, long windowSize, LayoutDirection layoutDirection,
            long popupContentSize) {
        // IntOffset packs x into the high 32 bits and y into the low 32. The popupContentSize and
        // windowSize arguments are packed the same way.
        long offset = ((IntOffset) keyring.invoke()).getPackedValue();
        // The horizontal axis passes whether the layout is left to right, while the vertical axis
        // always passes true. For example, an anchor left of 100 with an offset x of 10 aligns
        // from 110.
        int x = ContextMenuPopupPositionProviderKt.alignPopupAxis(anchorBounds.left + (int) (offset >> 32),
                (int) (popupContentSize >> 32), (int) (windowSize >> 32), layoutDirection == LayoutDirection.Ltr);
        int y = ContextMenuPopupPositionProviderKt.alignPopupAxis(anchorBounds.top + (int) (offset & 0xffffffffL),
                (int) (popupContentSize & 0xffffffffL), (int) (windowSize & 0xffffffffL), true);
        // Repacks x into the high bits and y into the low bits. Masking y stops a negative y from
        // sign-extending over x.
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    /** Returns the vault's first entry, or null when there is no vault or it cannot be opened. */
    public byte[] vaultPublicKey() {
        try {
            SpiritKeyring k = (SpiritKeyring) keyring.invoke();
            if (!k.vaultExists()) return null;
            // Opening the vault is serialized on the keyring instance, so callers sharing it never
            // open it at the same moment.
            synchronized (k) {
                return (byte[]) k.openVault().get(0);
            }
        } catch (Throwable ignored) {
            // Any Throwable from getting, checking or opening the keyring, including a vault with
            // no entries, yields null instead of propagating.
            return null;
        }
    }

    public byte[] sealToVault(byte[] plaintext, byte[] keyId, byte[] info) {
        keyring.invoke();
        // Seals to the vault key keyId under a fixed label string, bound to info.
        return SealedFieldsKt.seal(keyId, "protected-media-vault-v1", info, plaintext);
    }
}
