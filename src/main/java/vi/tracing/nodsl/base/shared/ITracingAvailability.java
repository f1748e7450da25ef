/*
 * Declares one method taking a timeout in seconds and returning a boolean.
 */
package vi.tracing.nodsl.base.shared;

public interface ITracingAvailability
{
	boolean waitForActivation(long timeoutSeconds);
}
