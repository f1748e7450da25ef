package vi.tracing.nodsl.base.shared;

import java.util.concurrent.Callable;

/**
 * A holder containing multiple values (context entries) that must remain accessible to
 * in-process components (.e.g. database driver) executed on the same thread.
 */
public interface IContext
{

	/**
	 * Provides the raw representation of the context in an application-internal data model.
	 *
	 * @param type
	 *        The class of the raw implementation.
	 * @return The object that matches a type used internally by the implementation.
	 */
	<T> T adaptToRawContext(Class<T> type);

	/**
	 * Wraps the given task in a variant that automatically makes this context
	 * current (see {@link #makeCurrent()}) when run.
	 *
	 * @param task
	 *        The task to run.
	 * @return A wrapped task.
	 */
	<T> Callable<T> wrap(Callable<T> task);

	/**
	 * Wraps the given task in a variant that automatically makes this context
	 * current (see {@link #makeCurrent()}) when run.
	 *
	 * @param runnable
	 *        The task to run.
	 * @return A wrapped task.
	 */
	Runnable wrap(Runnable runnable);

	/**
	 * Changes the current context by creating a brand new context with the
	 * {@link IContext} made the current context, and that must be properly
	 * closed at the end.
	 *
	 * @return An {@link ITracingContext} for this context (which must be properly closed to restore the previous context).
	 */
	ITracingContext makeCurrent();

}
