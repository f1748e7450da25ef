/*
 * Sits in front of another SDK span processor and passes on only the ended spans that meet the
 * threshold stored for their trace id. Starts, flushes and shutdowns are forwarded unchanged. The
 * threshold map is shared with the registry that fills it, and the filter removes a trace's entry
 * when that trace's local root span ends.
 */
package vi.tracing.nodsl.base.otel;

import java.util.Map;

import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import vi.tracing.nodsl.base.shared.Threshold;

/** Drops the spans that end below their trace's threshold, and hands the others on. */
final class ThresholdFilter implements SpanProcessor
{
    private final SpanProcessor _delegate;
    private final Map<String, Threshold> _thresholds;

    /** A filter over the thresholds that a use case's registry records by trace id. */
    ThresholdFilter(SpanProcessor delegate, Map<String, Threshold> thresholds)
    {
        _delegate = delegate;
        _thresholds = thresholds;
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span)
    {
        _delegate.onStart(parentContext, span);
    }

    @Override
    public boolean isStartRequired()
    {
        return _delegate.isStartRequired();
    }

    @Override
    public void onEnd(ReadableSpan span)
    {
        String traceId = span.getSpanContext().getTraceId();
        // Read before the entry is removed, so the root span itself is still judged by its trace's
        // threshold.
        Threshold threshold = _thresholds.getOrDefault(traceId, Threshold.getDefault());
        SpanContext parent = span.getParentSpanContext();
        // A span with no parent or a remote parent is the local root. Children usually end
        // earlier; any that end after it fall back to the default threshold.
        if (!parent.isValid() || parent.isRemote())
        {
            _thresholds.remove(traceId);
        }
        // With a 20 ms threshold and dropping on, a 25 ms span passes and a sub-millisecond span
        // is dropped. With dropping off, both pass.
        if (!threshold.dropSpanBelowThreshold() || span.getLatencyNanos() >= threshold.getDuration().toNanos())
        {
            _delegate.onEnd(span);
        }
    }

    @Override
    public boolean isEndRequired()
    {
        return true;
    }

    @Override
    public CompletableResultCode shutdown()
    {
        return _delegate.shutdown();
    }

    @Override
    public CompletableResultCode forceFlush()
    {
        return _delegate.forceFlush();
    }
}
