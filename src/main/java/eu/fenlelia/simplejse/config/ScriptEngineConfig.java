package eu.fenlelia.simplejse.config;

import eu.fenlelia.simplejse.SupportedCompilerType;
import eu.fenlelia.simplejse.init.IScriptInitializer;
import eu.fenlelia.simplejse.reporting.AptReportingHandler;
import eu.fenlelia.simplejse.reporting.JavacReportingHandler;
import eu.fenlelia.simplejse.reporting.WriterSupplier;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Set;

/**
 * Everything JavaClassScriptCache reads from its host.
 */
public interface ScriptEngineConfig {
    /**
     * The live, mutable set: the cache adds IMMUTABLE_CACHE to it when it must.
     */
    Set<JCSCConfigFlag> getFlags();

    /**
     * The root of the package hierarchy of the scripts.
     */
    Path getScriptRoot();

    /**
     * May be null when no cache file is used.
     */
    Path getCacheFile();

    Charset getEncoding();

    /**
     * May be null.
     */
    AptReportingHandler getAptReportingHandler();

    /**
     * May be null.
     */
    JavacReportingHandler getCompilerReportingHandler();

    /**
     * Asked for a writer for each compiler pass; the writer is closed after the pass.
     */
    WriterSupplier getCustomCompilerOutputWriterSupplier();

    CompilerOptions getCompilerOptions(SupportedCompilerType compilerType);

    int getIOBufferSize();

    IScriptInitializer getInitializer();
}
