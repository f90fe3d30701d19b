package com.lannora.dictroid.download;

import com.lannora.dictroid.util.Pair2;

import java.io.File;

/**
 * Created when setting up a download fails, so that the failure is reported
 * from the download thread rather than from the calling thread.
 */
public class FailedDownload extends DownloadThread {

	private final Exception cause;

	private final long bytes = 0;

	public FailedDownload(final File targetDir, final boolean overwrite,
			final EntryCallback entryCallback,
			final DownloadListener listener, final Exception cause) {
		super(targetDir, overwrite, entryCallback, listener);
		this.cause = cause;
	}

	@Override
	public Pair2<Long, Integer> fetchInfo() {
		// Reports zero bytes and zero entries, so the listener still sees a start before the
		// error.
		return Pair2.of(bytes, (int) bytes);
	}

	@Override
	protected void transfer() {
		// Throws the stored cause so that run posts it as the error.
		FailedDownload.<RuntimeException> sneakyThrow(cause);
	}

	@Override
	protected void cleanup() {
		// nothing
	}

	@Override
	protected void release() {
		// nothing
	}

	// rethrows the checked cause without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void sneakyThrow(final Throwable t)
			throws T {
		throw (T) t;
	}

}
