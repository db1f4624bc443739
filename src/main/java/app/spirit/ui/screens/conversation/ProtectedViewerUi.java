/*
 * Immutable value describing what a protected viewer shows: its phase, title and body text, a
 * progress number and whether saving is allowed, with value-based equality, hashing and text form.
 */
package app.spirit.ui.screens.conversation;

public final class ProtectedViewerUi {

	public final ProtectedPhase phase;
	public final String title;
	public final String body;
	public final float progress;
	public final boolean canSave;

	/**
	 * Bit 2 defaults title, 4 body, 8 progress and 16 canSave; bit 1 is untested, so phase always
	 * comes from the caller. Example: defaults = 6 gives an empty title and body, with the other
	 * values as passed.
	 */
	public ProtectedViewerUi(ProtectedPhase phase, String title, String body, float progress, boolean canSave, int defaults) {
		if ((defaults & 2) != 0) {
			title = "";
		}
		if ((defaults & 4) != 0) {
			body = "";
		}
		if ((defaults & 8) != 0) {
			progress = 0f;
		}
		if ((defaults & 16) != 0) {
			canSave = false;
		}
		this.phase = phase;
		this.title = title;
		this.body = body;
		this.progress = progress;
		this.canSave = canSave;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ProtectedViewerUi)) {
			return false;
		}
		ProtectedViewerUi localValue = (ProtectedViewerUi) other;
		// Progress is compared with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f,
		// which agrees with Float.hashCode below.
		return this.phase == localValue.phase && this.title.equals(localValue.title) && this.body.equals(localValue.body) && Float.compare(this.progress, localValue.progress) == 0 && this.canSave == localValue.canSave;
	}

	@Override
	public final int hashCode() {
		// Combines the fields in the same order equals compares them, with multiplier 31, so equal
		// objects hash alike.
		int result = this.phase.hashCode();
		result = (31 * result) + this.title.hashCode();
		result = (31 * result) + this.body.hashCode();
		result = (31 * result) + Float.hashCode(this.progress);
		result = (31 * result) + Boolean.hashCode(this.canSave);
		return result;
	}

	@Override
	public final String toString() {
		return "ProtectedViewerUi(phase=" + this.phase + ", title=" + this.title + ", body=" + this.body + ", progress=" + this.progress + ", canSave=" + this.canSave + ")";
	}
}
