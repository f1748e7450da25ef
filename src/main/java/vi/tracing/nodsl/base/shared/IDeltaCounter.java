package vi.tracing.nodsl.base.shared;

import java.util.Map;

public interface IDeltaCounter
{
	/** Increments the counter by 1.
	 * 
	 * @param attributes attributes to be added to the measurement */
	void increment(Map<String, Object> attributes);
}
