/*
 * Each channel carries its lowercase text form in wire.
 */
package app.spirit.messenger.data;

/** Where the verification code is delivered. */
public enum VerifyChannel {
  WhatsApp("whatsapp"),
  Sms("sms");

  public final java.lang.String wire;
  VerifyChannel(java.lang.String wire) { this.wire = wire; }
}
