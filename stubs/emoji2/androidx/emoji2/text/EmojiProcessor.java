/*
 * Stand-in for androidx.emoji2 (EmojiProcessor's package-private callback interface), whose
 * shape the app's ReadCapability implements. Only the callback type is needed.
 */
package androidx.emoji2.text;

public final class EmojiProcessor {
    private EmojiProcessor() {
    }

    public interface EmojiProcessCallback<T> {
        boolean handleEmoji(CharSequence charSequence, int start, int end, TypefaceEmojiRasterizer rasterizer);

        T getResult();
    }
}
