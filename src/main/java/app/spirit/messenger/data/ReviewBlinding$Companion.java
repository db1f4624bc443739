/*
 * Holds one shared PhotoPrep, created at class load, as Platform.
 */
package app.spirit.messenger.data;

public final class ReviewBlinding$Companion {
  public static final PhotoPrep Platform = PhotoPrep.INSTANCE;
}
