/*
 * Exposes one span's snapshot, ended or still running, as both span data and typed attribute
 * lookups. Each attribute getter builds a typed key from the name and reads it from the snapshot's
 * attributes, so a name stored under another type reads as absent. Absent scalar values turn into
 * defaults: false for booleans and zero for longs and doubles. The list getters return null
 * instead.
 */
package vi.tracing.nodsl.base.otel;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.trace.data.SpanData;
import vi.tracing.nodsl.base.shared.IImmutableSpanAttributes;
import vi.tracing.nodsl.base.shared.ISpanData;

/** The {@link ISpanData} and {@link IImmutableSpanAttributes} of an OpenTelemetry {@link SpanData}. */
final class OtelSpanData implements ISpanData, IImmutableSpanAttributes
{
    private final SpanData _spanData;

    OtelSpanData(SpanData spanData)
    {
        _spanData = spanData;
    }

    @Override
    public String getTraceId()
    {
        return _spanData.getTraceId();
    }

    @Override
    public String getSpanId()
    {
        return _spanData.getSpanId();
    }

    @Override
    public String getParentSpanId()
    {
        return _spanData.getParentSpanId();
    }

    @Override
    public IImmutableSpanAttributes getAttributes()
    {
        // The same object serves both roles, so no separate attribute view is built.
        return this;
    }

    @Override
    public String getName()
    {
        return _spanData.getName();
    }

    @Override
    public String getStringValue(String name)
    {
        return get(AttributeKey.stringKey(name));
    }

    @Override
    public List<String> getStringListValue(String name)
    {
        return get(AttributeKey.stringArrayKey(name));
    }

    @Override
    public boolean getBooleanValue(String name)
    {
        return Boolean.TRUE.equals(get(AttributeKey.booleanKey(name)));
    }

    @Override
    public List<Boolean> getBooleanListValue(String name)
    {
        return get(AttributeKey.booleanArrayKey(name));
    }

    @Override
    public long getLongValue(String name)
    {
        return Objects.requireNonNullElse(get(AttributeKey.longKey(name)), 0L);
    }

    /**
     * Lets a caller tell an absent long apart from a stored zero, which getLongValue reports in
     * the same way.
     */
    @Override
    public boolean hasLongValue(String name)
    {
        return get(AttributeKey.longKey(name)) != null;
    }

    @Override
    public List<Long> getStringLongValue(String name)
    {
        return get(AttributeKey.longArrayKey(name));
    }

    @Override
    public double getDoubleValue(String name)
    {
        return Objects.requireNonNullElse(get(AttributeKey.doubleKey(name)), 0.0);
    }

    @Override
    public List<Double> getDoubleListValue(String name)
    {
        return get(AttributeKey.doubleArrayKey(name));
    }

    @Override
    public long getStartTimestamp()
    {
        return _spanData.getStartEpochNanos();
    }

    @Override
    public long getEndTimestamp()
    {
        return _spanData.getEndEpochNanos();
    }

    /** The span's duration, or for a span still running the time so far. */
    @Override
    public long getDuration(TimeUnit unit)
    {
        // A span still running takes the current wall-clock time in epoch nanoseconds, the same
        // base as its start timestamp.
        long end = _spanData.hasEnded() ? getEndTimestamp() : ChronoUnit.NANOS.between(Instant.EPOCH, Instant.now());
        // convert truncates: a start of 1_000_000_000 and an end of 1_005_900_000 nanoseconds give
        // 5_900_000 nanoseconds, which is 5 in MILLISECONDS.
        return unit.convert(end - getStartTimestamp(), TimeUnit.NANOSECONDS);
    }

    private <T> T get(AttributeKey<T> key)
    {
        // Returns null when no attribute has this key.
        return _spanData.getAttributes().get(key);
    }
}
