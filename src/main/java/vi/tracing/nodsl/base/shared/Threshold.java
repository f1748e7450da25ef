/*
 * Immutable value pairing a duration with a flag for whether spans under that duration should be
 * dropped; instances compare and hash by both fields, so equal settings are interchangeable.
 */
package vi.tracing.nodsl.base.shared;

import java.time.Duration;
import java.util.Objects;

/**
 * A threshold below which spans may be dropped.
 *
 */
public final class Threshold
{
    private final Duration _duration;
    private final boolean _dropSpanBelowThreshold;
    
    /**
     * Shared default of zero duration with dropping off, so no span falls below it and nothing is
     * marked for dropping.
     */
    private static final Threshold DEFAULT = new Threshold(Duration.ZERO, false);

    public Threshold(Duration threshold, boolean dropSpanBelowThreshold)
    {
        _duration = threshold;
        _dropSpanBelowThreshold = dropSpanBelowThreshold;
    }

    public Duration getDuration()
    {
        return _duration;
    }

    public boolean dropSpanBelowThreshold()
    {
        return _dropSpanBelowThreshold;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_dropSpanBelowThreshold, _duration);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Threshold))
        {
            return false;
        }
        Threshold other = (Threshold) obj;
        // Objects.equals tolerates a null duration, and because the class is final, instanceof
        // matches only Threshold itself.
        return (_dropSpanBelowThreshold == other._dropSpanBelowThreshold && Objects.equals(_duration, other._duration));
    }

	public static Threshold getDefault()
	{
		return DEFAULT;
	}
}
