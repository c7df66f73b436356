/*
 * Lifecycle callbacks for a reporting run: the first start and initial end default to the plain
 * start and end callbacks, plus a failure callback.
 */
package eu.fenlelia.simplejse.reporting;

import java.nio.file.Path;
import java.util.Collection;

public interface AptReportingHandler extends CustomDiagnosticListener {
    default void onFirstStart() {
        onStart();
    }
    
    void onStart();
    
    default void onInitialEnd(Collection<Path> erroneousScripts) {
        onEnd(erroneousScripts);
    }
    
    void onEnd(Collection<Path> erroneousScripts);
    
    void onFailure();
}
