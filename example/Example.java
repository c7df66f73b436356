import eu.fenlelia.simplejse.JavaClassScriptCache;
import eu.fenlelia.simplejse.config.JCSCConfig;
import eu.fenlelia.simplejse.init.ReloadableScriptInitializer;
import eu.fenlelia.simplejse.reporting.DiagnosticLogFile;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Compiles the scripts under the folder given first, writes them to the cache file given second,
 * then restores them from it into a fresh cache. Compiler diagnostics go to the cache file's name
 * with ".log" added.
 */
public class Example {
    public static void main(final String[] args) throws Exception {
        final Path scriptRoot = Paths.get(args[0]);
        final Path cacheFile = Paths.get(args[1]);
        final JCSCConfig config = new JCSCConfig(scriptRoot, cacheFile, new ReloadableScriptInitializer());
        final DiagnosticLogFile log = new DiagnosticLogFile(cacheFile.resolveSibling(cacheFile.getFileName() + ".log"));
        config.setAptReportingHandler(log);
        config.setCompilerReportingHandler(log);

        System.out.println("== compiling " + scriptRoot);
        final JavaClassScriptCache compiled = new JavaClassScriptCache(config);
        compiled.compileAllScripts();
        compiled.writeToCache();

        System.out.println("== restoring from " + cacheFile);
        new JavaClassScriptCache(config).restoreFromCache();
    }
}
