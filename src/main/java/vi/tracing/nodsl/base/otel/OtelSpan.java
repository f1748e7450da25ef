/*
 * Wraps an OpenTelemetry span for the tracing interfaces. Ids are read from its span context; the
 * name and data are read only when the span is an SDK span.
 */
package vi.tracing.nodsl.base.otel;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.sdk.trace.ReadableSpan;
import vi.tracing.nodsl.base.shared.IImmutableSpanAttributes;
import vi.tracing.nodsl.base.shared.ISpan;
import vi.tracing.nodsl.base.shared.ITracingContextBuilder;

/** An {@link ISpan} over an OpenTelemetry {@link Span}. */
final class OtelSpan implements ISpan
{
    private final Span _span;

    OtelSpan(Span span)
    {
        _span = span;
    }

    @Override
    public ITracingContextBuilder attachTo()
    {
        // Calling attachTo does not change the current span. Only invoking the returned builder
        // makes it current, and closing what that gives restores the previous context.
        return () -> _span.makeCurrent()::close;
    }

    /** The span's data, or null for a span that the SDK did not record (the invalid span). */
    @Override
    public IImmutableSpanAttributes getImmutableSpanAttributes()
    {
        return _span instanceof ReadableSpan readable ? new OtelSpanData(readable.toSpanData()) : null;
    }

    @Override
    public <T> T adaptToRawSpan(Class<T> type)
    {
        return type.cast(_span);
    }

    @Override
    public String getName()
    {
        return _span instanceof ReadableSpan readable ? readable.getName() : "";
    }

    @Override
    public boolean isDefault()
    {
        // The invalid span, which Span.current gives when no span is current, has an invalid span
        // context.
        return !_span.getSpanContext().isValid();
    }

    @Override
    public String getSpanId()
    {
        return _span.getSpanContext().getSpanId();
    }

    @Override
    public String getTraceId()
    {
        return _span.getSpanContext().getTraceId();
    }
}
