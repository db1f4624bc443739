/*
 * An open session carrying its messenger and two flags; without an equals override, instances
 * compare by identity.
 */
package app.spirit.messenger.data;

/**
 * The session is open with a running messenger.
 */
public final class SessionState$Open implements SessionState {
  public final Messenger messenger;
  public final boolean offerBackup;
  public final boolean needsChatPin;

  public SessionState$Open(Messenger messenger, boolean offerBackup, boolean needsChatPin) {
    this.messenger = messenger;
    this.offerBackup = offerBackup;
    this.needsChatPin = needsChatPin;
  }

  /**
   * Always sets offerBackup false; bit 4 of defaultsMask forces needsChatPin false, so mask 4 with
   * true gives false while mask 0 keeps true.
   */
  public SessionState$Open(Messenger messenger, boolean needsChatPin, int defaultsMask) {
    this(messenger,
         false,
         (defaultsMask & 4) != 0 ? false : needsChatPin);
  }
}
