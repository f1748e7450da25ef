/*
 * Builds one OpenTelemetry SDK and routes every span end through a single fan-out processor. That
 * processor holds the local span buffer from the start and later any processors that callers add
 * or remove. Trace thresholds live in one map per use case, keyed by trace id. Registries and
 * setTraceThreshold write into these maps, and the filters made by createThresholdFilter read and
 * prune the same map objects. Counters are created once per name and cached, context helpers
 * delegate to OpenTelemetry's current context, and adapt hands out the SDK itself, for example as
 * OpenTelemetry to get a tracer.
 */
package vi.tracing.nodsl.base.otel;

import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SpanProcessor;
import vi.tracing.nodsl.base.shared.IClock;
import vi.tracing.nodsl.base.shared.IContext;
import vi.tracing.nodsl.base.shared.IDeltaCounter;
import vi.tracing.nodsl.base.shared.ILocalSpanDataStorage;
import vi.tracing.nodsl.base.shared.ISpan;
import vi.tracing.nodsl.base.shared.ISpanProcessor;
import vi.tracing.nodsl.base.shared.ITraceContextPropagator;
import vi.tracing.nodsl.base.shared.ITraceThresholdRegistry;
import vi.tracing.nodsl.base.shared.ITracingApi;
import vi.tracing.nodsl.base.shared.ITracingAvailability;
import vi.tracing.nodsl.base.shared.Threshold;
import vi.tracing.nodsl.base.shared.TraceThresholdRegistryUseCase;

/** The {@link ITracingApi} on the OpenTelemetry SDK. */
public class OtelTracingApi implements ITracingApi, ITracingAvailability
{
    /**
     * Registered once with the tracer provider; later processor changes go into its list, so the
     * SDK never needs rebuilding.
     */
    private final MultiSpanProcessor _spanProcessor = new MultiSpanProcessor();
    private final LocalSpanDataStorage _localSpanDataStorage = new LocalSpanDataStorage();
    /**
     * Filled in the constructor with one map per use case, so get never returns null for an enum
     * constant. Each inner map is shared with the filters made for that use case.
     */
    private final Map<TraceThresholdRegistryUseCase, Map<String, Threshold>> _thresholds = new EnumMap<>(TraceThresholdRegistryUseCase.class);
    private final Map<String, IDeltaCounter> _counters = new ConcurrentHashMap<>();
    private final OpenTelemetrySdk _sdk;

    /** Builds the SDK, whose metrics are exported through the given exporter. */
    public OtelTracingApi(MetricExporter metricExporter)
    {
        // Added before the SDK is built, so the buffer sees every span from the first one on.
        _spanProcessor.add(_localSpanDataStorage);
        _sdk = OpenTelemetrySdk.builder()
                .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(_spanProcessor).build())
                .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(PeriodicMetricReader.create(metricExporter)).build())
                .build();
        for (TraceThresholdRegistryUseCase usecase : TraceThresholdRegistryUseCase.values())
        {
            _thresholds.put(usecase, new ConcurrentHashMap<>());
        }
    }

    @Override
    public ISpan getCurrentSpan()
    {
        return new OtelSpan(Span.current());
    }

    @Override
    public ISpan getInvalidSpan()
    {
        return new OtelSpan(Span.getInvalid());
    }

    @Override
    public Runnable runWithCurrentContext(Runnable runnable)
    {
        return Context.current().wrap(runnable);
    }

    @Override
    public <C> Callable<C> runWithCurrentContext(Callable<C> callable)
    {
        return Context.current().wrap(callable);
    }

    @Override
    public Executor currentContextExecutor(Executor delegate)
    {
        return Context.taskWrapping(delegate);
    }

    @Override
    public ExecutorService currentContextExecutor(ExecutorService delegate)
    {
        return Context.taskWrapping(delegate);
    }

    @Override
    public ScheduledExecutorService currentContextScheduledExecutorService(ScheduledExecutorService executor)
    {
        return Context.taskWrapping(executor);
    }

    @Override
    public ITraceContextPropagator traceContextPropagator()
    {
        return new OtelTraceContextPropagator(W3CTraceContextPropagator.getInstance());
    }

    @Override
    public ISpanProcessor createThresholdFilter(ISpanProcessor spanProcessor, TraceThresholdRegistryUseCase usecase)
    {
        // The filter gets the live map for the use case, so thresholds registered later still
        // apply. The given processor must adapt to an SDK SpanProcessor.
        return new OtelSpanProcessor(new ThresholdFilter(spanProcessor.adaptToRawSpanProcessor(SpanProcessor.class), _thresholds.get(usecase)));
    }

    @Override
    public ITraceThresholdRegistry getThresholdRegistry(TraceThresholdRegistryUseCase usecase)
    {
        // Records the threshold for the span's whole trace, in this use case only.
        return (span, threshold) -> _thresholds.get(usecase).put(span.getTraceId(), threshold);
    }

    @Override
    public IContext getCurrentContext()
    {
        return new OtelContext(Context.current());
    }

    @Override
    public IContext getDefaultContext()
    {
        return new OtelContext(Context.root());
    }

    @Override
    public IDeltaCounter getOrCreateCounter(String name)
    {
        // computeIfAbsent makes one counter per name even under concurrent calls, so repeated
        // lookups return the same object, and each increment adds 1.
        return _counters.computeIfAbsent(name, key ->
        {
            LongCounter counter = _sdk.getMeter(TRACER_IMPLEMENTATION_NAME).counterBuilder(key).build();
            return attributes -> counter.add(1, toAttributes(attributes));
        });
    }

    @Override
    public void forceFlush(Duration timeout)
    {
        CompletableResultCode.ofAll(List.of(_sdk.getSdkTracerProvider().forceFlush(), _sdk.getSdkMeterProvider().forceFlush()))
                .join(timeout.isZero() ? Long.MAX_VALUE : timeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    @Override
    public ILocalSpanDataStorage getLocalSpanDataStorage()
    {
        return _localSpanDataStorage;
    }

    @Override
    public void setTraceThreshold(ISpan span, Threshold threshold)
    {
        // Unlike a registry, this records the threshold in every use case's map at once.
        _thresholds.values().forEach(thresholds -> thresholds.put(span.getTraceId(), threshold));
    }

    @Override
    public IClock getCurrentClock()
    {
        // System.nanoTime has an arbitrary origin, so only differences between readings mean
        // anything.
        return System::nanoTime;
    }

    @Override
    public void addSpanProcessor(ISpanProcessor otelSpanProcessor)
    {
        _spanProcessor.add(otelSpanProcessor.adaptToRawSpanProcessor(SpanProcessor.class));
    }

    @Override
    public void removeSpanProcessor(ISpanProcessor otelSpanProcessor)
    {
        _spanProcessor.remove(otelSpanProcessor.adaptToRawSpanProcessor(SpanProcessor.class));
    }

    @Override
    public <T> T adapt(Class<T> adaptClass)
    {
        // Only the SDK can be adapted, to any of its own types such as OpenTelemetry; any other
        // class gives null.
        return adaptClass.isInstance(_sdk) ? adaptClass.cast(_sdk) : null;
    }

    @Override
    public ISpanProcessor getSpanProcessor()
    {
        // Wraps the shared fan-out processor itself, so unwrapping it reaches the live list.
        return new OtelSpanProcessor(_spanProcessor);
    }

    /** Tracing is active once the SDK is built, in the constructor. */
    @Override
    public boolean waitForActivation(long timeoutSeconds)
    {
        return true;
    }

    private static Attributes toAttributes(Map<String, Object> attributes)
    {
        // Maps each value to an attribute type. A Boolean stays boolean, Double and Float become
        // double, and any other Number is cut to a long. Everything else, null included, becomes
        // its String.valueOf text. For example, ok=true, code=200, ratio=0.5 and path=/a give
        // true, 200L, 0.5 and "/a".
        AttributesBuilder builder = Attributes.builder();
        attributes.forEach((key, value) ->
        {
            if (value instanceof Boolean)
            {
                builder.put(key, (Boolean) value);
            }
            else if (value instanceof Double || value instanceof Float)
            {
                builder.put(key, ((Number) value).doubleValue());
            }
            else if (value instanceof Number)
            {
                builder.put(key, ((Number) value).longValue());
            }
            else
            {
                builder.put(key, String.valueOf(value));
            }
        });
        return builder.build();
    }
}
