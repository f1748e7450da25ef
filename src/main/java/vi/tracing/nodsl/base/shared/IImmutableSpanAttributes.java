/*
 * Read-only access to a span's attributes by name, typed as string, boolean, long, double or lists
 * of these, plus the span's start and end timestamps, its duration in a chosen TimeUnit and its
 * parent span id.
 */
package vi.tracing.nodsl.base.shared;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Read-only version of span's attributes (for span processing).
 *
 */
public interface IImmutableSpanAttributes
{

	String getStringValue(String name);

	List<String> getStringListValue(String name);

	boolean getBooleanValue(String name);

	List<Boolean> getBooleanListValue(String name);

	long getLongValue(String name);

	boolean hasLongValue(String name);

	List<Long> getStringLongValue(String name);

	double getDoubleValue(String name);

	List<Double> getDoubleListValue(String name);
	
	long getStartTimestamp();
	long getEndTimestamp();
	long getDuration(TimeUnit unit);
	
	String getParentSpanId();
}
