package vi.tracing.nodsl.base.shared;

/**
 * A proxy for a {@link SpanProcessor}.
 *
 */
public interface ISpanProcessor
{
	/**
	 * Provides the raw representation of the span processor in an application-internal data model.
	 *
	 * @param type The class of the raw implementation.
	 * @return The object that matches a type used internally by the implementation.
	 */
	public <T> T adaptToRawSpanProcessor(Class<T> type);
}
