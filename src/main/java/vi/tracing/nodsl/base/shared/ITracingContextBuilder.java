package vi.tracing.nodsl.base.shared;

/** Defines a builder object in charge of preparing an action that must result in a context being the current one. */
public interface ITracingContextBuilder
{
	/**
	 * Changes the current context and returns it, such that it can be subsequently restored. You must close the
	 * returned {@link ITracingContext} once this attached {@link ITracingContext} is not required anymore.
	 *
	 * @return An {@link ITracingContext} for this attached context
	 */
	ITracingContext restoreCurrentContext();
}
