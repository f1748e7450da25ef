package vi.tracing.nodsl.base.shared;

/**
 * An enum defining the possible threshold application use cases depending on whether the tracer is being used for load
 * testing, performance testing or to trace production-related information. The {@link #GENERIC} use case is there
 * chiefly to run unit test and should not be used other than for testing-related purpose.
 *
 */
public enum TraceThresholdRegistryUseCase
{
    PRODUCTION, PERFORMANCE_TEST, LOAD_TEST, GENERIC
}
