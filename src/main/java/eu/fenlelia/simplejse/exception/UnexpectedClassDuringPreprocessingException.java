/*
 * Unchecked exception without a message that carries the set of processed class names for a
 * handler to inspect.
 */
package eu.fenlelia.simplejse.exception;

import java.util.Set;

public class UnexpectedClassDuringPreprocessingException extends RuntimeException {

	private static final long serialVersionUID = 3412857058390651611L;

	private final Set<String> _allProcessedClasses;

	public UnexpectedClassDuringPreprocessingException(Set<String> allProcessedClasses) {
		// The given set reference is stored as is, not copied.
		_allProcessedClasses = allProcessedClasses;
	}

	public Set<String> getAllProcessedClasses() {
		return _allProcessedClasses;
	}
}
