package eu.fenlelia.simplejse.logging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Simple lazy writer that shall be closed when done with initially.<br>
 * If the underlying writer could not be initialized, {@link #get()} will return a writer that discards everything.
 */
public final class LazyWriterWrapper {

	public static GenericLogger LOG = GenericLogger.DISCARDING_LOGGER;

	// Used when the log file writer cannot be opened.
	private static final Writer DO_NOTHING_WRITER = new Writer() {
		@Override
		public void write(char[] cbuf, int off, int len) {/* Nothing */}

		@Override
		public void flush() {/* Nothing */}

		@Override
		public void close() {/* Nothing */}
	};

	private final Path        _path;
	private Writer            _writer;

	public LazyWriterWrapper(Path path) {
		_path = path;
	}

	/**
	 * Opens on the first call only; a null path writes to standard error, and a failed open keeps
	 * the discarding writer until close.
	 */
	public Writer get() {
		if (_writer != null) {
			return _writer;
		}

		try {
			// Appends to an existing file, creating it if absent.
			_writer = _path != null
					? Files.newBufferedWriter(_path, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
					: new OutputStreamWriter(System.err);
		} catch (IOException ex) {
			_writer = DO_NOTHING_WRITER;
			LOG.error("Cannot initialize log file writer for " + _path, ex);
		}

		return _writer;
	}

	public void close() {
		if (_writer == null) {
			return;
		}

		try {
			_writer.flush();
			// Standard error is flushed but never closed, since closing the wrapper would close
			// System.err.
			if (!(_writer instanceof OutputStreamWriter)) {
				_writer.close();
			}
		} catch (IOException ex) {
			/* Drop the writer despite the failure */
		} finally {
			// Reset even when flushing fails, so the next get() reopens.
			_writer = null;
		}
	}

}
