package app.spirit.messenger.data;

/** What the UI presents: unlock this device, start it, or open the chat rooms. */
public interface SessionState {
  /*
   * Stateless singleton state; equals accepts any instance of the class, with a fixed hash and the
   * name as its text, so copies match INSTANCE.
   */
  final class Locked implements SessionState {
    public static final Locked INSTANCE = new Locked();

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof Locked)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return -736992636;
    }

    @Override
    public String toString() {
      return "Locked";
    }
  }

  /*
   * A singleton state with no fields; any two instances are equal, hashing to one constant and
   * printing as NeedsPin.
   */
  final class NeedsPin implements SessionState {
    public static final NeedsPin INSTANCE = new NeedsPin();

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof NeedsPin)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return -623573326;
    }

    @Override
    public String toString() {
      return "NeedsPin";
    }
  }

  /*
   * Stateless singleton session state: equality is by class alone, so every instance equals
   * INSTANCE, hashes to the same constant and prints as NoAccount.
   */
  final class NoAccount implements SessionState {
    public static final NoAccount INSTANCE = new NoAccount();

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof NoAccount)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return 464465778;
    }

    @Override
    public String toString() {
      return "NoAccount";
    }
  }

  /*
   * An open session carrying its messenger and two flags; without an equals override, instances
   * compare by identity.
   */
  /**
   * The session is open with a running messenger.
   */
  final class Open implements SessionState {
    public final Messenger messenger;
    public final boolean offerBackup;
    public final boolean needsChatPin;

    public Open(Messenger messenger, boolean offerBackup, boolean needsChatPin) {
      this.messenger = messenger;
      this.offerBackup = offerBackup;
      this.needsChatPin = needsChatPin;
    }

    /**
     * Always sets offerBackup false; bit 4 of defaultsMask forces needsChatPin false, so mask 4 with
     * true gives false while mask 0 keeps true.
     */
    public Open(Messenger messenger, boolean needsChatPin, int defaultsMask) {
      this(messenger,
           false,
           (defaultsMask & 4) != 0 ? false : needsChatPin);
    }
  }

  /*
   * A field-less singleton state; type alone decides equality, and the constant hash plus fixed text
   * keep any instance interchangeable with INSTANCE.
   */
  final class Starting implements SessionState {
    public static final Starting INSTANCE = new Starting();

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof Starting)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return -173336262;
    }

    @Override
    public String toString() {
      return "Starting";
    }
  }

  /*
   * Field-less singleton session state whose equals checks only the class, so all instances are
   * equal, share one constant hash and print as StorageError.
   */
  final class StorageError implements SessionState {
    public static final StorageError INSTANCE = new StorageError();

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof StorageError)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return -1222369209;
    }

    @Override
    public String toString() {
      return "StorageError";
    }
  }
}
