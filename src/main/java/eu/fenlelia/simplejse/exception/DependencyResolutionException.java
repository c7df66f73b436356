/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package eu.fenlelia.simplejse.exception;

public class DependencyResolutionException extends Exception {

	private static final long serialVersionUID = -6298601436571539132L;

	public DependencyResolutionException(String message) {
		super(message);
	}
}
