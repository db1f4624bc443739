/*
 * Four delivery stages of a sent message, declared Sending through Read.
 */
package app.spirit.messenger.data;

/** What happened to a sent message. */
public enum SendState {
  Sending,
  Sent,
  Delivered,
  Read;

}
