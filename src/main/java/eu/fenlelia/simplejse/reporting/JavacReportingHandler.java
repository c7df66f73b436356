/*
 * Compilation lifecycle callbacks: the first start and initial end default to onStart and onEnd,
 * with errors given as a map from path collections to message collections.
 */
package eu.fenlelia.simplejse.reporting;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

public interface JavacReportingHandler extends CustomDiagnosticListener {
    default void onFirstStart() {
        onStart();
    }
    
    void onStart();
    
    default void onInitialEnd(Map<Collection<Path>, Collection<String>> compilationErrors) {
        onEnd(compilationErrors);
    }
    
    void onEnd(Map<Collection<Path>, Collection<String>> compilationErrors);
}
