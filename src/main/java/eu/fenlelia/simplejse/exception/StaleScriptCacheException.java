/*
 * Unchecked exception with no message or cause, signalled by its type alone.
 */
package eu.fenlelia.simplejse.exception;

public class StaleScriptCacheException extends RuntimeException {

	private static final long serialVersionUID = 6630020816339171959L;
}
