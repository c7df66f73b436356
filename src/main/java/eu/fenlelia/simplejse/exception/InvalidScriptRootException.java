/*
 * Unchecked exception for a script root that differs from the expected one; the message names both
 * paths, and the expected path is also kept as a field.
 */
package eu.fenlelia.simplejse.exception;

import java.nio.file.Path;

public class InvalidScriptRootException extends RuntimeException {

	private static final long serialVersionUID = -1761893294532122078L;

	/**
	 * Kept separately so handlers can read the expected root without parsing the message text.
	 */
	private final Path _expectedScriptRoot;

	public InvalidScriptRootException(Path incorrectScriptRoot, Path expectedScriptRoot) {
		super("Expected: '" + expectedScriptRoot + "', actual: '" + incorrectScriptRoot + "'");
		_expectedScriptRoot = expectedScriptRoot;
	}

	public Path getExpectedScriptRoot() {
		return _expectedScriptRoot;
	}
}
