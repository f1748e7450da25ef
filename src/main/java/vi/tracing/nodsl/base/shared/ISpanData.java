package vi.tracing.nodsl.base.shared;

/** Contains the exported span data. */
public interface ISpanData {
	/** Returns trace ID for this span. */
	String getTraceId();

	/** Returns span ID for this span. */
	String getSpanId();

	/** Returns the span ID of the parent for this span. */
	String getParentSpanId();

	/** Returns the attributes for this span. */
	IImmutableSpanAttributes getAttributes();
	
	/**
	 * Returns the name for this span.
	 */
	String getName();
}
