/*
 * Holds the settings a host gives JavaClassScriptCache. The script root, cache file and
 * initializer are fixed at construction. The two reporting handlers and the compiler output
 * supplier can be set at any time. The flag set starts empty and is handed out live, so callers
 * add flags to it directly. Encoding, buffer size and compiler options are constant, and each
 * option pair splits the work into an annotation-processing-only pass and a compile pass that runs
 * no processors.
 */
package eu.fenlelia.simplejse.config;

import eu.fenlelia.simplejse.SupportedCompilerType;
import eu.fenlelia.simplejse.init.IScriptInitializer;
import eu.fenlelia.simplejse.reporting.AptReportingHandler;
import eu.fenlelia.simplejse.reporting.JavacReportingHandler;
import eu.fenlelia.simplejse.reporting.NoOpWriterSupplier;
import eu.fenlelia.simplejse.reporting.WriterSupplier;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The config a host builds: a script root, a cache file and an initializer; everything else
 * defaults to no reporting, discarded compiler output, UTF-8 and no flags.
 */
public class JCSCConfig implements ScriptEngineConfig {
    /**
     * The only encoding getEncoding ever returns; there is no setter, so script sources are read
     * as UTF-8.
     */
    public static final Charset DEFAULT_ENCODING = StandardCharsets.UTF_8;

    /**
     * -proc:only stops the first pass after annotation processing; -proc:none keeps processors
     * from running again in the compile pass.
     */
    private static final CompilerOptions JDK_OPTIONS = new CompilerOptions(List.of("-proc:only"),
            List.of("-proc:none"));
    // Without --release ECJ writes class files for its own newest level, which this JVM may not
    // load.
    private static final String RUNNING_RELEASE = String.valueOf(Runtime.version().feature());
    /**
     * Both ECJ lists pin the class file level to the running JVM's feature release, for example
     * "21" on a Java 21 runtime.
     */
    private static final CompilerOptions ECJ_OPTIONS = new CompilerOptions(
            List.of("-proc:only", "--release", RUNNING_RELEASE),
            List.of("-proc:none", "--release", RUNNING_RELEASE));

    /**
     * An EnumSet that getFlags returns itself rather than a copy, so flags the host or the cache
     * add take effect at once.
     */
    private final Set<JCSCConfigFlag> _flags;
    private final Path _scriptRoot;
    private final Path _cacheFile;
    private final IScriptInitializer _initializer;
    /**
     * Null until set; getAptReportingHandler then returns null, which ScriptEngineConfig allows.
     */
    private AptReportingHandler _aptReportingHandler;
    /**
     * Null until set, like the processing handler.
     */
    private JavacReportingHandler _compilerReportingHandler;
    private WriterSupplier _customCompilerOutputWriterSupplier;

    public JCSCConfig(final Path scriptRoot, final Path cacheFile, final IScriptInitializer initializer) {
        this._flags = EnumSet.noneOf(JCSCConfigFlag.class);
        this._scriptRoot = scriptRoot;
        this._cacheFile = cacheFile;
        this._initializer = initializer;
        // Without a custom supplier, every compiler pass writes into a writer that discards
        // everything.
        this._customCompilerOutputWriterSupplier = NoOpWriterSupplier.getInstance();
    }

    @Override
    public Set<JCSCConfigFlag> getFlags() {
        return this._flags;
    }

    @Override
    public Path getScriptRoot() {
        return this._scriptRoot;
    }

    @Override
    public Path getCacheFile() {
        return this._cacheFile;
    }

    @Override
    public Charset getEncoding() {
        return DEFAULT_ENCODING;
    }

    @Override
    public AptReportingHandler getAptReportingHandler() {
        return this._aptReportingHandler;
    }

    public void setAptReportingHandler(final AptReportingHandler aptReportingHandler) {
        this._aptReportingHandler = aptReportingHandler;
    }

    @Override
    public JavacReportingHandler getCompilerReportingHandler() {
        return this._compilerReportingHandler;
    }

    public void setCompilerReportingHandler(final JavacReportingHandler compilerReportingHandler) {
        this._compilerReportingHandler = compilerReportingHandler;
    }

    @Override
    public WriterSupplier getCustomCompilerOutputWriterSupplier() {
        return this._customCompilerOutputWriterSupplier;
    }

    public void setCustomCompilerOutputWriterSupplier(final WriterSupplier writerSupplier) {
        this._customCompilerOutputWriterSupplier = writerSupplier;
    }

    @Override
    public CompilerOptions getCompilerOptions(final SupportedCompilerType compilerType) {
        // Any type other than ECJ, JDK included, gets the JDK options.
        return compilerType == SupportedCompilerType.ECJ ? ECJ_OPTIONS : JDK_OPTIONS;
    }

    @Override
    public int getIOBufferSize() {
        return 8192;
    }

    @Override
    public IScriptInitializer getInitializer() {
        return this._initializer;
    }
}
