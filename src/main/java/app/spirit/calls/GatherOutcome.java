/*
 * Three outcomes a gather step can send: complete, early UDP or early cap.
 */
package app.spirit.calls;

public enum GatherOutcome {
	Complete,
	EarlyUdp,
	EarlyCap
}
