/*
 * Gathers samples across a call, keeping the first and last sample, counts, sums and maxima of
 * jitter and round-trip time, and the first audio time. kbps derives a bit rate from the first and
 * last samples only.
 */
package app.spirit.calls;

/** Per-call accumulator of stats samples. */
public final class StatsSummary {
	public StatsSample first;
	public StatsSample last;
	public int n;
	public double jitterSum;
	public int jitterN;
	public Double jitterMax;
	public double rttSum;
	public int rttN;
	public Double rttMax;
	public Long firstAudioAtMs;

	/** Average rate between the first and last sample, sent or received, or null. */
	public final Double kbps(final boolean out) {
		Double result = null;
		// The do-while(false) lets each missing or invalid input break out and leave result null.
		do {
			StatsSample first = this.first;
			if (first == null) {
				break;
			}
			StatsSample last = this.last;
			if (last == null) {
				break;
			}
			long elapsedMs = last.getAtMs() - first.getAtMs();
			// Zero or negative spans give null rather than dividing by zero.
			if (elapsedMs <= 0L) {
				break;
			}
			long bytes = out
					? last.getBytesSent() - first.getBytesSent()
					: last.getBytesReceived() - first.getBytesReceived();
			// Bytes times 8 over milliseconds is kilobits per second, so 125000 bytes over 1000 ms
			// gives 1000.0, and a falling counter clamps to 0.
			result = Math.max(0L, bytes) * 8.0 / elapsedMs;
		} while (false);
		return result;
	}
}
