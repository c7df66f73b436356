/*
 * Checked exception with no message or cause; its type alone signals the condition.
 */
package eu.fenlelia.simplejse.exception;

public class MutableOperationInProgressException extends Exception {

	private static final long serialVersionUID = -5383259208312346042L;
}
