package vi.tracing.nodsl.base.shared;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface ITracingApi
{
	public static final String TRACER_IMPLEMENTATION_NAME = "PMON-OpenTelemetry";

	ISpan getCurrentSpan();

	ISpan getInvalidSpan();

	Runnable runWithCurrentContext(Runnable runnable);

	<C> Callable<C> runWithCurrentContext(Callable<C> callable);

	Executor currentContextExecutor(Executor delegate);

	ExecutorService currentContextExecutor(ExecutorService delegate);

	ScheduledExecutorService currentContextScheduledExecutorService(ScheduledExecutorService executor);

	ITraceContextPropagator traceContextPropagator();

	/**
	 * Creates a span processor proxy that drops spans lasting shorter than the current trace threshold, subject to the
	 * threshold set up by the threshold registry for the given use case.
	 * <p>
	 * If this is not the last span processor registered with the tracer provider, it is recommended to register an
	 * always true sampler to ensure that the spans given to the threshold filter are not dropped.
	 *
	 * @param spanProcessor the processor implementation that the filter must delegate to if the span has to be
	 *                      considered.
	 * @param usecase       the threshold registry use case to consider.
	 * @return the proxy span processor.
	 */
	ISpanProcessor createThresholdFilter(ISpanProcessor spanProcessor, TraceThresholdRegistryUseCase usecase);

	/**
	 * Gets the trace threshold registry instance corresponding to the given use case.
	 *
	 * @param usecase the use case to retrieve information for.
	 * @return the trace threshold registry instance.
	 */
	ITraceThresholdRegistry getThresholdRegistry(TraceThresholdRegistryUseCase usecase);

	/** Gets the current context. */
	IContext getCurrentContext();

	/** Returns an invalid/default context. */
	IContext getDefaultContext();

	/** Return a DeltaCounter with the given name. */
	IDeltaCounter getOrCreateCounter(String name);

	/** Forces the flushing of all spans and metrics. */
	default void forceFlush()
	{
		forceFlush(Duration.ZERO);
	}
	
	/** Forces the flushing of all spans and metrics with timeout. */
	void forceFlush(Duration timeout);

	ILocalSpanDataStorage getLocalSpanDataStorage();
	void setTraceThreshold(ISpan span, Threshold threshold);

	/** Returns the current clock (should be used only internally for persistent storage of monotonic instants) */
	IClock getCurrentClock();
	
	void addSpanProcessor(ISpanProcessor otelSpanProcessor);
	void removeSpanProcessor(ISpanProcessor otelSpanProcessor);
	<T> T adapt(Class<T> adaptClass);
	ISpanProcessor getSpanProcessor();
}
