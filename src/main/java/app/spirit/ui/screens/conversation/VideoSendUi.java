/*
 * Immutable value pairing a video's length text with a silent flag, compared, hashed and printed
 * by both fields.
 */
package app.spirit.ui.screens.conversation;

public final class VideoSendUi {

	public final String length;
	public final boolean silent;

	public VideoSendUi(String length, boolean silent) {
		this.length = length;
		this.silent = silent;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof VideoSendUi)) {
			return false;
		}
		VideoSendUi localValue = (VideoSendUi) other;
		return this.length.equals(localValue.length) && this.silent == localValue.silent;
	}

	@Override
	public final int hashCode() {
		// The hash mixes length first and then silent, with multiplier 31, covering exactly the
		// fields equals compares.
		int result = this.length.hashCode();
		result = (31 * result) + Boolean.hashCode(this.silent);
		return result;
	}

	@Override
	public final String toString() {
		return "VideoSendUi(length=" + this.length + ", silent=" + this.silent + ")";
	}
}
