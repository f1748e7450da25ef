/*
 * Wraps an OpenTelemetry context so callers can carry it into tasks, make it current, or unwrap
 * it.
 */
package vi.tracing.nodsl.base.otel;

import java.util.concurrent.Callable;

import io.opentelemetry.context.Context;
import vi.tracing.nodsl.base.shared.IContext;
import vi.tracing.nodsl.base.shared.ITracingContext;

/** An {@link IContext} over an OpenTelemetry {@link Context}. */
final class OtelContext implements IContext
{
    private final Context _context;

    OtelContext(Context context)
    {
        _context = context;
    }

    @Override
    public <T> T adaptToRawContext(Class<T> type)
    {
        return type.cast(_context);
    }

    @Override
    public <T> Callable<T> wrap(Callable<T> task)
    {
        return _context.wrap(task);
    }

    @Override
    public Runnable wrap(Runnable runnable)
    {
        return _context.wrap(runnable);
    }

    @Override
    public ITracingContext makeCurrent()
    {
        // The returned handle closes the OpenTelemetry scope, which restores the context that was
        // current before this call.
        return _context.makeCurrent()::close;
    }
}
