/*
 * Unchecked exception whose only payload is the message given to its constructor.
 */
package eu.fenlelia.simplejse.exception;

public class AmbiguityException extends RuntimeException {

	private static final long serialVersionUID = 6105342817074592775L;

	public AmbiguityException(String message) {
		super(message);
	}
}
