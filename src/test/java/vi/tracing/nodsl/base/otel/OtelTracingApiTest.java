/*
 * Exercises OtelTracingApi against in-memory exporters: the span and context wrappers, carrying
 * context across threads and through a propagator, threshold filtering, and adding and removing
 * processors. It also covers the local span buffer with its file output, and counter export. JUnit
 * 4 makes a fresh instance per test, so each test gets its own SDK, buffer and exporters.
 */
package vi.tracing.nodsl.base.otel;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricExporter;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import vi.tracing.nodsl.base.shared.IImmutableSpanAttributes;
import vi.tracing.nodsl.base.shared.ILocalSpanDataStorage;
import vi.tracing.nodsl.base.shared.ISpanData;
import vi.tracing.nodsl.base.shared.ISpanProcessor;
import vi.tracing.nodsl.base.shared.ITraceContextPropagator;
import vi.tracing.nodsl.base.shared.ITracingApi;
import vi.tracing.nodsl.base.shared.ITracingContext;
import vi.tracing.nodsl.base.shared.Threshold;
import vi.tracing.nodsl.base.shared.TraceThresholdRegistryUseCase;

public class OtelTracingApiTest
{
    private final InMemoryMetricExporter _metricExporter = InMemoryMetricExporter.create();
    private final ITracingApi _api = new OtelTracingApi(_metricExporter);
    private final Tracer _tracer = _api.adapt(OpenTelemetry.class).getTracer("test");
    private final InMemorySpanExporter _spanExporter = InMemorySpanExporter.create();
    /**
     * Exports each span synchronously as it ends, so exportedNames sees it at once. It takes
     * effect only once added to the API.
     */
    private final ISpanProcessor _exporting = new OtelSpanProcessor(SimpleSpanProcessor.create(_spanExporter));

    @Test
    public void currentSpanGivesItsDataAndInvalidSpanIsDefault() throws Exception
    {
        Span parent = _tracer.spanBuilder("parent").startSpan();
        try (Scope scope = parent.makeCurrent();
                ITracingContext context = new OtelSpan(_tracer.spanBuilder("child").setAttribute("count", 3L).startSpan()).attachTo().restoreCurrentContext())
        {
            Thread.sleep(5);
            IImmutableSpanAttributes attributes = _api.getCurrentSpan().getImmutableSpanAttributes();
            assertEquals("child", _api.getCurrentSpan().getName());
            assertEquals(parent.getSpanContext().getSpanId(), attributes.getParentSpanId());
            assertEquals(3L, attributes.getLongValue("count"));
            // At least the 5 ms slept, since the child began before the sleep.
            assertTrue(attributes.getDuration(TimeUnit.MILLISECONDS) >= 5);
        }
        // With both the child's context and the parent's scope closed, nothing is current and
        // Span.current gives the invalid span.
        assertTrue(_api.getCurrentSpan().isDefault());
        assertEquals("", _api.getInvalidSpan().getName());
        assertNull(_api.getInvalidSpan().getImmutableSpanAttributes());
    }

    @Test
    public void contextIsCarriedToAnotherThread() throws Exception
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<Boolean> inSpan = () -> Span.current().getSpanContext().isValid();
        try (Scope scope = _tracer.spanBuilder("task").startSpan().makeCurrent())
        {
            // Three cases: the wrapping executor and the wrapped callable both carry the task
            // span, while the raw executor thread has no current span.
            assertTrue(_api.currentContextExecutor(executor).submit(inSpan).get());
            assertTrue(executor.submit(_api.getCurrentContext().wrap(inSpan)).get());
            assertFalse(executor.submit(inSpan).get());
        }
        executor.shutdown();
    }

    @Test
    public void injectedContextIsExtractedAsRemoteParent()
    {
        ITraceContextPropagator propagator = _api.traceContextPropagator();
        Map<String, String> carrier = new HashMap<>();
        Span client = _tracer.spanBuilder("client").startSpan();
        try (Scope scope = client.makeCurrent())
        {
            // Injected inside the client scope, so the carrier holds the client's ids.
            propagator.injectCurrentContext(carrier, Map::put);
        }
        try (ITracingContext context = propagator.setAsCurrentContext(carrier, new ITraceContextPropagator.Getter<Map<String, String>>()
        {
            @Override
            public Iterable<String> keys(Map<String, String> source)
            {
                return source.keySet();
            }

            @Override
            public String get(Map<String, String> source, String key)
            {
                return source.get(key);
            }
        }).restoreCurrentContext())
        {
            // Started while the extracted context is current, so its parent is the client span,
            // marked remote because it came through the carrier.
            SpanContext parent = ((ReadableSpan) _tracer.spanBuilder("server").startSpan()).getParentSpanContext();
            assertEquals(client.getSpanContext().getTraceId(), parent.getTraceId());
            assertEquals(client.getSpanContext().getSpanId(), parent.getSpanId());
            assertTrue(parent.isRemote());
        }
    }

    @Test
    public void thresholdFilterDropsSpansBelowTheirTraceThreshold() throws Exception
    {
        _api.addSpanProcessor(_api.createThresholdFilter(_exporting, TraceThresholdRegistryUseCase.GENERIC));
        // Runs one trace per case: dropping at 20 ms, not dropping, and no threshold registered.
        for (Threshold threshold : new Threshold[] { new Threshold(Duration.ofMillis(20), true), new Threshold(Duration.ofMillis(20), false), null })
        {
            Span root = _tracer.spanBuilder("root").startSpan();
            try (Scope scope = root.makeCurrent())
            {
                if (threshold != null)
                {
                    _api.getThresholdRegistry(TraceThresholdRegistryUseCase.GENERIC).setTraceThreshold(_api.getCurrentSpan(), threshold);
                }
                _tracer.spanBuilder("short").startSpan().end();
                Span longSpan = _tracer.spanBuilder("long").startSpan();
                Thread.sleep(25);
                longSpan.end();
            }
            root.end();
        }
        // Spans export in end order: short, long, root. The first trace loses short, which is
        // under 20 ms, while long, at 25 ms or more, and root pass. The other two traces export
        // all three, so the test expects the default threshold to keep short spans.
        assertEquals(List.of("long", "root", "short", "long", "root", "short", "long", "root"), exportedNames());
    }

    @Test
    public void addedProcessorSeesEndedSpansUntilRemoved()
    {
        _api.addSpanProcessor(_exporting);
        _tracer.spanBuilder("seen").startSpan().end();
        // Removal takes the same wrapped processor out of the fan-out list, so the next span
        // reaches only the local buffer.
        _api.removeSpanProcessor(_exporting);
        _tracer.spanBuilder("unseen").startSpan().end();
        assertEquals(List.of("seen"), exportedNames());
    }

    @Test
    public void localStorageKeepsNewestSpansAndWritesThem() throws Exception
    {
        ILocalSpanDataStorage storage = _api.getLocalSpanDataStorage();
        storage.setLimit(2);
        for (String name : new String[] { "first", "second", "third" })
        {
            _tracer.spanBuilder(name).setAttribute("step", name).startSpan().end();
        }
        // With a limit of 2, ending third pushes the size to 3 and evicts first.
        assertEquals(List.of("second", "third"), storage.getSpanData().stream().map(ISpanData::getName).toList());

        Path file = Files.createTempDirectory("spans").resolve("spans.tsv");
        assertTrue(storage.writeToFilePath(file).isOK());
        // Index 1 holds third, the newer of the two kept spans.
        String line = Files.readAllLines(file).get(1);
        // A root span's parent id is sixteen zeros, and the attribute map prints as {step=third}.
        assertTrue(line, line.matches("\\p{XDigit}{32}\t\\p{XDigit}{16}\t0{16}\tthird\t\\d+\t\\d+\t\\{step=third\\}"));

        // The parent directory does not exist, so the write fails and comes back as an ERROR
        // status naming the tracer implementation.
        IStatus error = storage.writeToFilePath(file.resolveSibling("missing/spans.tsv"));
        assertEquals(IStatus.ERROR, error.getSeverity());
        assertEquals(ITracingApi.TRACER_IMPLEMENTATION_NAME, error.getPlugin());
        storage.clearBuffer();
        assertTrue(storage.getSpanData().isEmpty());
    }

    @Test
    public void counterIncrementsAreExportedOnFlush()
    {
        assertSame(_api.getOrCreateCounter("requests"), _api.getOrCreateCounter("requests"));
        for (int i = 0; i < 2; i++)
        {
            // The same name again hits the cached counter. The int 200 becomes a long attribute,
            // 0.5 a double, true a boolean and /a a string.
            _api.getOrCreateCounter("requests").increment(Map.of("ok", true, "code", 200, "ratio", 0.5, "path", "/a"));
        }
        _api.forceFlush();
        LongPointData point = _metricExporter.getFinishedMetricItems().get(0).getLongSumData().getPoints().iterator().next();
        // Two increments of 1 with identical attributes sum into one point of value 2.
        assertEquals(2, point.getValue());
        assertEquals(Attributes.builder().put("ok", true).put("code", 200L).put("ratio", 0.5).put("path", "/a").build(), point.getAttributes());
    }

    private List<String> exportedNames()
    {
        return _spanExporter.getFinishedSpanItems().stream().map(SpanData::getName).toList();
    }
}
