/*
 * Stand-in for androidx.emoji2's TypefaceEmojiRasterizer: only the cached flag bits (mCache) that
 * an emoji callback reads and sets.
 */
package androidx.emoji2.text;

public final class TypefaceEmojiRasterizer {
    public volatile int mCache;
}
