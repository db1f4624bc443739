/*
 * Five review stages, with a shared PhotoPrep exposed as Companion.
 */
package app.spirit.messenger.data;

/**
 * Where the review flow stands.
 */
public enum ReviewStatus {
  None,
  CanRequest,
  Requested,
  Ready,
  Posted;

  public static final PhotoPrep Companion = PhotoPrep.INSTANCE;

}
