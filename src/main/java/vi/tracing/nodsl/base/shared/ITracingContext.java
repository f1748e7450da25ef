/*
 * Redeclares close without a checked exception, so try-with-resources needs no catch.
 */
package vi.tracing.nodsl.base.shared;

public interface ITracingContext extends AutoCloseable
{
	@Override
	void close();
}
