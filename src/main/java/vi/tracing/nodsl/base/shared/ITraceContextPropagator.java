package vi.tracing.nodsl.base.shared;

/**
 * Utility class for propagating traceId from an inbound call context (e.g. an HTTP request) into the current trace
 * context of the application before the creation of the topmost span, so that the requests appears in the same trace as
 * the inbound one.
 *
 */
public interface ITraceContextPropagator
{
	/**
	 * Injects the current trace context into a carrier using a {@link Setter}.
	 *
	 * @param <C>    The carrier (aka a specific class implementing the internal interface {@link Setter})
	 * @param carrier {@link Setter.set()} will be called on this object to store injected fields.
	 * @param setter setter that knows the external protocol way of setting values on the carrier.
	 */
	<C> void injectCurrentContext(C carrier, Setter<C> setter);

	/**
	 * Sets the extracted context from the given carrier with {@code getter} as the parent of all other spans.
	 *
	 * @param carrier   Input of the {@link Getter#get} operation.
	 * @param getter    Knows the external protocol way of extracting values from the carrier.
	 * @param <C>       The carrier type containing the values to be extracted (e.g. HTTP Request)
	 * @return the {@link ITracingContextBuilder} resulting from the conversion of the carrier to the internal representation.
	 */
	<C> ITracingContextBuilder setAsCurrentContext(C carrier, Getter<C> getter);

	/**
	 * A setter interface to inject values into a carrier.
	 *
	 * @see ITraceContextPropagator#injectCurrentContext(Object, Setter)
	 *
	 * @param <C> the carrier used to store fields (for instance a Map)
	 */
	interface Setter<C>
	{
		/**
		 * Stores a value into the carrier. Shall be defined to set the key/value pair into the carrier.
		 *
		 * @param carrier  The carrier into which to insert the value.
		 * @param key      The key of the injected field inside the carrier.
		 * @param value    The value of the injected field inside the carrier.
		 */
		void set(C carrier, String key, String value);
	}

	/**
	 * A getter interface to extract values from a carrier.
	 *
	 * @param <C> the carrier or source of grouped values
	 *
	 * @see ITraceContextPropagator#setAsCurrentContext(Object, Getter)
	 */
	interface Getter<C>
	{
		/**
		 * Returns the list of keys of the fields that are part of the propagated context.
		 *
		 * @param carrier The carrier encapsulating the keys.
		 * @return An (iterable) view of the keys of the field extracted by {@link #get}.
		 */
		Iterable<String> keys(C carrier);

		/**
		 * Retrieves the value of a field given the field key.
		 *
		 * <p>
		 * In case the extraction is case-sensitive, and the field name varies due to some kind of canonicalization, then
		 * for robustness sake this should perform a case insensitive search of the carrier.
		 *
		 * @param carrier  The carrier from which the value is retrieved.
		 * @param key      The key of the field associated to this value.
		 * @return The value found from the carrier for the field key, or {@code null} if not found.
		 */
		String get(C carrier, String key);
	}

}
