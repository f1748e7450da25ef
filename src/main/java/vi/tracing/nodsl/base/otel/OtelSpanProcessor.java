/*
 * Wraps an SDK span processor so it can pass through the tracing interfaces and be unwrapped again
 * where the SDK needs it.
 */
package vi.tracing.nodsl.base.otel;

import io.opentelemetry.sdk.trace.SpanProcessor;
import vi.tracing.nodsl.base.shared.ISpanProcessor;

/** An {@link ISpanProcessor} over an OpenTelemetry {@link SpanProcessor}. */
public class OtelSpanProcessor implements ISpanProcessor
{
    private final SpanProcessor _spanProcessor;

    public OtelSpanProcessor(SpanProcessor spanProcessor)
    {
        _spanProcessor = spanProcessor;
    }

    @Override
    public <T> T adaptToRawSpanProcessor(Class<T> type)
    {
        return type.cast(_spanProcessor);
    }
}
