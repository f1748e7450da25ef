package vi.tracing.nodsl.base.shared;

public interface ISpan
{

	/**
	 * Prepares a builder that produces a context for this span: any object instrumented by the current tracer
	 * created within the {@link ITracingContext} will have this {@link ISpan} as parent span.
	 *
	 * @return A {@link ITracingContextBuilder} capable of attaching the span context to the current one.
	 */
	ITracingContextBuilder attachTo();

	/**
	 * Returns an object containing span data.
	 *
	 * @return ImmutableSpanAttributes for this span.
	 */
	public IImmutableSpanAttributes getImmutableSpanAttributes();

	/**
	 * Provides the raw representation of the span in an application-internal data model.
	 *
	 * @param type
	 *            The class of the raw implementation.
	 * @return The object that matches a type used internally by the implementation.
	 */
	<T> T adaptToRawSpan(Class<T> type);

	String getName();

	default boolean isDefault()
	{
		return false;
	}

	String getSpanId();
	String getTraceId();
}
