/*
 * Logging facade with six levels, each taking a message object and an optional throwable. The
 * one-argument defaults pass a null throwable, so implementers only supply the two-argument forms
 * and the two level checks.
 */
package eu.fenlelia.simplejse.logging;

public interface GenericLogger {

	boolean isDebugEnabled();

	void debug(Object message, Throwable exception);

	default void debug(Object message) {
		debug(message, null);
	}

	void error(Object message, Throwable exception);

	default void error(Object message) {
		error(message, null);
	}

	void fatal(Object message, Throwable exception);

	default void fatal(Object message) {
		fatal(message, null);
	}

	void info(Object message, Throwable exception);

	default void info(Object message) {
		info(message, null);
	}

	boolean isTraceEnabled();

	void trace(Object message, Throwable exception);

	default void trace(Object message) {
		trace(message, null);
	}

	void warn(Object message, Throwable exception);

	default void warn(Object message) {
		warn(message, null);
	}

	/**
	 * Shared no-op instance used as the default logger. Every call is ignored and both level
	 * checks report false, so callers that guard costly messages skip building them.
	 */
	public static final GenericLogger DISCARDING_LOGGER = new GenericLogger() {
		@Override
		public void warn(Object message, Throwable exception) {}

		@Override
		public void trace(Object message, Throwable exception) {}

		@Override
		public boolean isTraceEnabled() {
			return false;
		}

		@Override
		public void info(Object message, Throwable exception) {}

		@Override
		public void fatal(Object message, Throwable exception) {}

		@Override
		public void error(Object message, Throwable exception) {}

		@Override
		public void debug(Object message, Throwable exception) {}

		@Override
		public boolean isDebugEnabled() {
			return false;
		}

		@Override
		public String toString() {
			return "No-op logger";
		}
	};
}
