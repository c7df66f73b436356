/*
 * Adds two plain-text diagnostic callbacks, custom and sanity, to the standard javax.tools
 * DiagnosticListener.
 */
package eu.fenlelia.simplejse.reporting;

import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;

public interface CustomDiagnosticListener extends DiagnosticListener<JavaFileObject> {
    void onCustomDiagnostic(String diagnosticText);
    void onSanityDiagnostic(String diagnosticText);
}
