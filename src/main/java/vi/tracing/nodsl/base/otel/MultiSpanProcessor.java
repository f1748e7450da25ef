/*
 * Fans span callbacks out to a changeable list of SDK span processors, so one processor can be
 * registered with the tracer provider while others are added and removed later. Start and end
 * callbacks go only to the processors that ask for them. Shutdown and flush go to all processors
 * in the list at that moment.
 */
package vi.tracing.nodsl.base.otel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.ReadWriteSpan;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SpanProcessor;

/** Hands each call on to every span processor in a list that may change while spans run. */
final class MultiSpanProcessor implements SpanProcessor
{
    /**
     * Copy-on-write, so each loop sees a fixed snapshot: adding or removing during a callback
     * never throws, though a processor removed mid-loop may still get that call.
     */
    private final List<SpanProcessor> _processors = new CopyOnWriteArrayList<>();

    void add(SpanProcessor processor)
    {
        _processors.add(processor);
    }

    void remove(SpanProcessor processor)
    {
        _processors.remove(processor);
    }

    @Override
    public void onStart(Context parentContext, ReadWriteSpan span)
    {
        for (SpanProcessor processor : _processors)
        {
            if (processor.isStartRequired())
            {
                processor.onStart(parentContext, span);
            }
        }
    }

    @Override
    public boolean isStartRequired()
    {
        return true;
    }

    @Override
    public void onEnd(ReadableSpan span)
    {
        for (SpanProcessor processor : _processors)
        {
            if (processor.isEndRequired())
            {
                processor.onEnd(span);
            }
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
        return SpanProcessor.composite(_processors).shutdown();
    }

    @Override
    public CompletableResultCode forceFlush()
    {
        return SpanProcessor.composite(_processors).forceFlush();
    }
}
