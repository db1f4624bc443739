/*
 * Five states of a protected viewer, stored as ProtectedViewerUi.phase.
 */
package app.spirit.ui.screens.conversation;

public enum ProtectedPhase {
	Intro,
	Checking,
	Visible,
	Concealed,
	Ended
}
