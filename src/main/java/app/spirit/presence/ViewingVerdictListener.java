/*
 * Callback pair that receives each viewing verdict and each change in detector health.
 */
package app.spirit.presence;

public interface ViewingVerdictListener {
  void onVerdict(final ViewingVerdict verdict);
  void onHealth(final DetectorHealth health);
}
