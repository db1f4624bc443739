/*
 * A plain holder whose constructor takes the sealed bytes before the hash, unlike the field order;
 * the array is stored as given.
 */
package app.spirit.messenger.data;

/**
 * A sealed piece of evidence with its kind and SHA-256.
 */
public final class SealedEvidence {
  public final String kind;
  public final String sha256;
  public final byte[] sealed;

  public SealedEvidence(String kind, byte[] sealed, String sha256) {
    this.kind = kind;
    this.sha256 = sha256;
    this.sealed = sealed;
  }
}
