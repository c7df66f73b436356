/*
 * SecurityException subtype whose message is the path string passed to the constructor, unchanged.
 */
package eu.fenlelia.simplejse.exception;

public class ArbitraryCodeExecutionException extends SecurityException {

	private static final long serialVersionUID = 6818740942442055926L;

	public ArbitraryCodeExecutionException(String path) {
		super(path);
	}
}
