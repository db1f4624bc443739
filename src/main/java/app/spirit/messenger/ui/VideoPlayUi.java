/*
 * Immutable holder that pairs a message id with its attachment content and an aspect value, all
 * set once in the constructor.
 */
package app.spirit.messenger.ui;

import app.spirit.messenger.data.AttachmentContent;

/**
 * What the video player shows for one message.
 * <p>
 * {@code toString()} returns a fixed marker and leaves the fields out.
 */
public final class VideoPlayUi {

  public final String messageId;
  public final AttachmentContent content;
  /**
   * Taken as given: the constructor accepts any float, including zero or NaN.
   */
  public final float aspect;

  public VideoPlayUi(String messageId, AttachmentContent content, float aspect) {
    this.messageId = messageId;
    this.content = content;
    this.aspect = aspect;
  }

  @Override
  public String toString() {
    return "VideoPlayUi(redacted)";
  }
}
