/*
 * Contract for a local buffer of span data that can be read, cleared, size-limited and written to
 * a file path, with the write outcome reported as an Eclipse IStatus.
 */
package vi.tracing.nodsl.base.shared;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public interface ILocalSpanDataStorage
{
	/**
	 * Stores nothing: writing always reports OK, reading gives an empty list, and clearing or
	 * setting a limit has no effect.
	 */
	ILocalSpanDataStorage NOOP = new ILocalSpanDataStorage()
	{
		@Override
		public IStatus writeToFilePath(Path outputPath)
		{
			return Status.OK_STATUS;
		}

		@Override
		public Collection<ISpanData> getSpanData()
		{
			return Collections.emptyList();
		}

		@Override
		public void clearBuffer()
		{
		}

		@Override
		public void setLimit(int limit)
		{
		}
	};

	IStatus writeToFilePath(Path outputPath);

	Collection<ISpanData> getSpanData();

	void clearBuffer();

	void setLimit(int limit);

}
