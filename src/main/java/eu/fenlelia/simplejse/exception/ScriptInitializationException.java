/*
 * Unchecked exception for failed script initialization, offering the four usual constructor forms;
 * BasicScriptInitializer wraps reflective instantiation failures in it.
 */
package eu.fenlelia.simplejse.exception;

public class ScriptInitializationException extends RuntimeException {

	private static final long serialVersionUID = 4076532021843744063L;

	public ScriptInitializationException() {
		super();
	}

	public ScriptInitializationException(final String message) {
		super(message);
	}

	public ScriptInitializationException(final Throwable cause) {
		super(cause);
	}

	public ScriptInitializationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
