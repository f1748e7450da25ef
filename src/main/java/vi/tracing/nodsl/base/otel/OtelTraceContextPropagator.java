/*
 * Moves trace context through a text carrier such as a header map, using the given OpenTelemetry
 * propagator in both directions.
 */
package vi.tracing.nodsl.base.otel;

import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import vi.tracing.nodsl.base.shared.ITraceContextPropagator;
import vi.tracing.nodsl.base.shared.ITracingContextBuilder;

/** An {@link ITraceContextPropagator} over an OpenTelemetry {@link TextMapPropagator}. */
final class OtelTraceContextPropagator implements ITraceContextPropagator
{
    private final TextMapPropagator _propagator;

    OtelTraceContextPropagator(TextMapPropagator propagator)
    {
        _propagator = propagator;
    }

    @Override
    public <C> void injectCurrentContext(C carrier, Setter<C> setter)
    {
        // Writes the current context's fields into the carrier. With the W3C propagator this is
        // the traceparent entry and, when present, tracestate.
        _propagator.inject(Context.current(), carrier, setter::set);
    }

    @Override
    public <C> ITracingContextBuilder setAsCurrentContext(C carrier, Getter<C> getter)
    {
        // The current context is the base, so whatever the carrier does not supply stays as it
        // was. An extracted span context is marked remote.
        Context context = _propagator.extract(Context.current(), carrier, new TextMapGetter<C>()
        {
            @Override
            public Iterable<String> keys(C source)
            {
                return getter.keys(source);
            }

            @Override
            public String get(C source, String key)
            {
                return getter.get(source, key);
            }
        });
        return () -> context.makeCurrent()::close;
    }
}
