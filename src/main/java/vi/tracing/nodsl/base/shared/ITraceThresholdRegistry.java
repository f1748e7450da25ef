package vi.tracing.nodsl.base.shared;

/**
 * Registry of span thresholds.
 *
 */
public interface ITraceThresholdRegistry
{

	/**
	 * Sets the threshold for a root {@link ISpan}. 
	 * 
	 * @param span The root span to set the threshold for.
	 * @param threshold The threshold to set.
	 */
	void setTraceThreshold(ISpan span, Threshold threshold);
	
}
