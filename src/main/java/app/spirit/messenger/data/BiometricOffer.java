package app.spirit.messenger.data;

import app.relay.storage.BiometricPolicy;
import app.relay.storage.PinGuard;

/** What biometric unlock the app may offer: none, a PIN first, or a prompt with its ticket. */
public interface BiometricOffer {
  /*
   * Stateless singleton reached through INSTANCE.
   */
  final class None implements BiometricOffer {

      public static final None INSTANCE = new None();

      @Override
      public final boolean equals(Object o) {
          // Any object of this class counts as equal, which is why hashCode can return one fixed
          // constant.
          return this == o || o instanceof None;
      }

      @Override
      public final int hashCode() {
          return -307687383;
      }

      @Override
      public final String toString() {
          return "None";
      }
  }

  /*
   * Wraps a single BiometricPolicy.PinReason, and equality and hashing depend on that reason alone.
   */
  final class PinFirst implements BiometricOffer {
      public final BiometricPolicy.PinReason reason;

      public PinFirst(BiometricPolicy.PinReason reason) {
          this.reason = reason;
      }

      @Override
      public final boolean equals(Object o) {
          if (this == o) return true;
          if (!(o instanceof PinFirst)) return false;
          PinFirst that = (PinFirst) o;
          // Compares the two reasons by reference with ==, not by calling equals.
          return this.reason == that.reason;
      }

      @Override
      public final int hashCode() {
          // Calls hashCode on reason, so hashing needs a non-null reason even though the constructor
          // accepts any value.
          return this.reason.hashCode();
      }

      @Override
      public final String toString() {
          return "PinFirst(reason=" + this.reason + ")";
      }
  }

  /*
   * Holds one PinGuard ticket; without equals overrides, instances compare by identity.
   */
  final class Prompt implements BiometricOffer {
      public final PinGuard ticket;

      public Prompt(PinGuard ticket) {
          this.ticket = ticket;
      }
  }
}
