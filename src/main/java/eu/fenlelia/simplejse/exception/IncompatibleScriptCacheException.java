/*
 * Checked exception that only wraps a cause and takes its message from that cause's string form.
 */
package eu.fenlelia.simplejse.exception;

public class IncompatibleScriptCacheException extends Exception {

	private static final long serialVersionUID = -3709347385031995072L;

	public IncompatibleScriptCacheException(Throwable cause) {
		super(cause);
	}
}
