/*
 * Demonstrates the API end to end. A threshold filter is put over a logging exporter, then a
 * request is traced with two child steps. Its trace context is injected into a map and carried
 * onto an executor thread. A counter is incremented once, everything is flushed, and the local
 * span buffer is dumped to a file.
 */
package vi.tracing.nodsl.base.otel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import io.opentelemetry.exporter.logging.LoggingMetricExporter;
import io.opentelemetry.exporter.logging.LoggingSpanExporter;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import vi.tracing.nodsl.base.shared.ITracingApi;
import vi.tracing.nodsl.base.shared.Threshold;
import vi.tracing.nodsl.base.shared.TraceThresholdRegistryUseCase;

/** Traces a root span and two children, one of them dropped by the threshold filter. */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        ITracingApi api = new OtelTracingApi(LoggingMetricExporter.create());
        api.addSpanProcessor(api.createThresholdFilter(new OtelSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create())),
                TraceThresholdRegistryUseCase.PRODUCTION));
        Tracer tracer = api.adapt(OpenTelemetry.class).getTracer("example");

        Span root = tracer.spanBuilder("request").startSpan();
        try (Scope scope = root.makeCurrent())
        {
            // Applies to every use case, so the PRODUCTION filter sees it. The short step ends
            // well under 10 ms and is not logged, while the 20 ms long step and the root are.
            api.setTraceThreshold(api.getCurrentSpan(), new Threshold(Duration.ofMillis(10), true));
            tracer.spanBuilder("short step").startSpan().end();
            Span longStep = tracer.spanBuilder("long step").startSpan();
            Thread.sleep(20);
            longStep.end();

            Map<String, String> carrier = new HashMap<>();
            api.traceContextPropagator().injectCurrentContext(carrier, Map::put);
            System.out.println("Injected: " + carrier);

            // Tasks take the context that is current when they are submitted, so the task prints
            // the root span's trace id.
            ExecutorService executor = api.currentContextExecutor(Executors.newSingleThreadExecutor());
            executor.submit(() -> System.out.println("Task in trace " + api.getCurrentSpan().getTraceId())).get();
            executor.shutdown();
        }
        root.end();

        api.getOrCreateCounter("requests").increment(Map.of("status", 200));
        api.forceFlush();

        Path file = Files.createTempFile("spans", ".tsv");
        // The buffer is fed directly by the fan-out processor rather than through the filter, so
        // the file lists all three spans, the short step included.
        api.getLocalSpanDataStorage().writeToFilePath(file);
        Files.readAllLines(file).forEach(System.out::println);
    }
}
