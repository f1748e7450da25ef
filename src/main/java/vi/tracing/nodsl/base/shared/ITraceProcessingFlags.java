package vi.tracing.nodsl.base.shared;

public interface ITraceProcessingFlags
{
	/**
	 * When set to {@code true}, no monitor data is transferred to the Dynatrace monitor.
	 */
	String DISABLE_MONITOR_DATA_TRANSFER = "disableMonitorDataTransfer";
}
