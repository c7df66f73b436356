/*
 * Deprecated, unchecked Error subclass that only passes a message up to Error's constructor.
 */
package eu.fenlelia.simplejse.exception;

@Deprecated
public class SystemJavaCompilerMissingError extends Error
{

    public SystemJavaCompilerMissingError(String message)
    {
        super(message);
    }

    private static final long serialVersionUID = 8675748983548391633L;

}
