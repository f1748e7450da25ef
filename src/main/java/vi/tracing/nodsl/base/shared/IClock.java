package vi.tracing.nodsl.base.shared;

public interface IClock
{
	/** Gets the current time for duration calculations in nanos. This time is relative to an arbitrary time in the past.
	 *
	 * @return current instant in nanos. */
	long now();
}
