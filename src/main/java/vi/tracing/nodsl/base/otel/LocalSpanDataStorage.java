/*
 * Buffers a snapshot of each span that ends, acting as a span processor, and lets callers read,
 * clear, resize or dump the buffer as tab-separated text. Spans enter only through onEnd, and the
 * deque runs from oldest to newest. Every add and every limit change trims it from the head. The
 * methods that touch the deque are synchronized, because spans end on whichever threads run them
 * while readers call from elsewhere.
 */
package vi.tracing.nodsl.base.otel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.data.SpanData;
import vi.tracing.nodsl.base.shared.ILocalSpanDataStorage;
import vi.tracing.nodsl.base.shared.ISpanData;
import vi.tracing.nodsl.base.shared.ITracingApi;

/** Keeps the newest ended spans, at most the limit of them. */
final class LocalSpanDataStorage implements ILocalSpanDataStorage, SpanProcessor
{
    /**
     * The oldest span sits at the head and the newest at the tail; the deque is guarded by this
     * object's lock.
     */
    private final Deque<SpanData> _spanData = new ArrayDeque<>();
    private int _limit = 1000;

    /** Writes a line a span: trace id, span id, parent span id, name, start, end and attributes, tab-separated. */
    @Override
    public synchronized IStatus writeToFilePath(Path outputPath)
    {
        // Creates the file or truncates an existing one. An I/O failure, such as a missing parent
        // directory, returns an ERROR status instead of throwing.
        try (BufferedWriter writer = Files.newBufferedWriter(outputPath))
        {
            for (SpanData data : _spanData)
            {
                writer.write(String.join("\t", data.getTraceId(), data.getSpanId(), data.getParentSpanId(), data.getName(),
                        String.valueOf(data.getStartEpochNanos()), String.valueOf(data.getEndEpochNanos()), data.getAttributes().asMap().toString()));
                writer.newLine();
            }
            return Status.OK_STATUS;
        }
        catch (IOException e)
        {
            return new Status(IStatus.ERROR, ITracingApi.TRACER_IMPLEMENTATION_NAME, "Cannot write the span data to " + outputPath + ": " + e, e);
        }
    }

    @Override
    public synchronized Collection<ISpanData> getSpanData()
    {
        return _spanData.stream().<ISpanData> map(OtelSpanData::new).toList();
    }

    @Override
    public synchronized void clearBuffer()
    {
        _spanData.clear();
    }

    @Override
    public synchronized void setLimit(int limit)
    {
        _limit = limit;
        dropOldest();
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span)
    {
    }

    @Override
    public boolean isStartRequired()
    {
        // There is no start work, so the fan-out processor skips the onStart call.
        return false;
    }

    @Override
    public synchronized void onEnd(ReadableSpan span)
    {
        _spanData.add(span.toSpanData());
        dropOldest();
    }

    @Override
    public boolean isEndRequired()
    {
        return true;
    }

    private void dropOldest()
    {
        while (_spanData.size() > _limit)
        {
            // With a limit of 2, adding a third span makes the size 3, so the oldest is removed. A
            // limit of 0 empties the deque.
            _spanData.removeFirst();
        }
    }
}
