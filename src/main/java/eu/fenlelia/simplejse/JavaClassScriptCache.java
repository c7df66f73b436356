package eu.fenlelia.simplejse;

import eu.fenlelia.simplejse.config.JCSCConfigFlag;
import eu.fenlelia.simplejse.config.ScriptEngineConfig;
import eu.fenlelia.simplejse.exception.DependencyResolutionException;
import eu.fenlelia.simplejse.exception.IncompatibleScriptCacheException;
import eu.fenlelia.simplejse.exception.InvalidScriptRootException;
import eu.fenlelia.simplejse.exception.MutableOperationInProgressException;
import eu.fenlelia.simplejse.exception.StaleScriptCacheException;
import eu.fenlelia.simplejse.exception.UnexpectedClassDuringPreprocessingException;
import eu.fenlelia.simplejse.init.IScriptInitializer;
import eu.fenlelia.simplejse.init.SimpleAbstractScriptInitializer;
import eu.fenlelia.simplejse.logging.BytesizeInterpreter;
import eu.fenlelia.simplejse.logging.GenericLogger;
import eu.fenlelia.simplejse.logging.LazyWriterWrapper;
import eu.fenlelia.simplejse.logging.TimeAmountInterpreter;
import eu.fenlelia.simplejse.reporting.AptReportingHandler;
import eu.fenlelia.simplejse.reporting.CustomDiagnosticListener;
import eu.fenlelia.simplejse.reporting.JavacReportingHandler;
import eu.fenlelia.simplejse.reporting.NoOpWriterSupplier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

/**
 * Wrapper for all script-related operations.
 * Compiles all scripts under the configured script root (possibly including
 * sub-packages) and executes the initializer method.
 * It can also store compiled scripts in a compressed cache file, offering load
 * performance improvement. A cache file that cannot be linked against the
 * current classes is rejected as incompatible.
 */
public class JavaClassScriptCache implements FileVisitor<Path>, DiagnosticListener<JavaFileObject> {

    /**
     * Shared by every instance and replaced through installLoggers; the default discards
     * everything, so nothing is logged until a logger is installed.
     */
    public static GenericLogger LOG = GenericLogger.DISCARDING_LOGGER;

    //package-info.java is not indexed as a script
    private static final String PACKAGE_INFO = "package-info" + JavaFileObject.Kind.SOURCE.extension;

    /**
     * Its flag set is read by every public operation, and the constructor may add IMMUTABLE_CACHE
     * to it, so that set must accept additions when the compiler is missing or class GC is off.
     */
    private final ScriptEngineConfig _config;
    /**
     * Null exactly when no compiler was obtained; isCompilerUnavailable tests this field rather
     * than _compiler.
     */
    private final SupportedCompilerType _compilerType;
    private final JavaCompiler _compiler;
    /**
     * Null when no compiler is available; compileAllScripts and compileSingleScript reject the
     * then-immutable cache before they would reach it.
     */
    private final ScriptFileManager _fileManager;

    /**
     * Collects the sources of ERROR diagnostics; it is a fresh HashSet only while a processing or
     * compilation call runs, and the immutable empty set otherwise.
     */
    private Set<JavaFileObject> _erroneousScripts;
    /**
     * Both maps are IdentityHashMaps keyed by interned binary names, or the shared empty map when
     * empty, so a lookup with a non-interned string finds nothing. The index lives only during an
     * operation, while the compiled map persists until purge or a recompile changes it.
     */
    private Map<String, ScriptEntry> _indexedScripts,
                                     _compiledScripts;
    /**
     * Sorted '/'-joined relative paths of the indexed sources, captured by compileAllScripts
     * before dependency resolution and written beside the cache file; emptied again after a write.
     */
    private Set<String> _cacheBuildContext;
    /**
     * Guards every change to the maps; public entry points use tryLock, so a second caller gets
     * MutableOperationInProgressException instead of blocking, and internal steps check
     * isHeldByCurrentThread.
     */
    private final ReentrantLock _sanityLock;
    /**
     * Whichever of dependency resolution, compilation or cache loading runs first clears this;
     * only a run that still finds it true calls onFirstStart and onInitialEnd on its reporter.
     */
    private boolean _initialRun;
    /**
     * Receives the diagnostics forwarded by report and the sanity and custom diagnostics raised
     * while dependencies are reported; it is set only for the duration of resolveDependencies or
     * compileAll.
     */
    private CustomDiagnosticListener _activeReportingHandler;

    /**
     * Chooses the compiler from the flags: IGNORE_ECJ uses only the JDK compiler, PREFER_ECJ tries
     * ECJ and falls back to the JDK one, and otherwise the JDK compiler is tried first with ECJ as
     * fallback. The file manager wraps the compiler's standard one, with this object as diagnostic
     * listener, an English locale and the configured encoding.
     */
    public JavaClassScriptCache(final ScriptEngineConfig config) {
        this._config = config;

        final Set<JCSCConfigFlag> flags = this._config.getFlags();
        JavaCompiler compiler;
        final SupportedCompilerType compilerType;
        if (flags.contains(JCSCConfigFlag.IGNORE_ECJ)) {
            compiler = this.getJDKCompiler();
            compilerType = SupportedCompilerType.JDK;
        } else if (flags.contains(JCSCConfigFlag.PREFER_ECJ)) {
            compiler = this.getECJCompiler();
            if (compiler == null) {
                compiler = this.getJDKCompiler();
                compilerType = SupportedCompilerType.JDK;
            } else {
                compilerType = SupportedCompilerType.ECJ;
            }
        } else {
            compiler = this.getJDKCompiler();
            if (compiler == null) {
                compiler = this.getECJCompiler();
                compilerType = SupportedCompilerType.ECJ;
            } else {
                compilerType = SupportedCompilerType.JDK;
            }
        }

        // A type is recorded only when a compiler was actually obtained; for example with
        // IGNORE_ECJ on a runtime without a system compiler, compilerType holds JDK but this field
        // ends up null.
        this._compilerType = compiler != null ? compilerType : null;
        this._compiler = compiler;
        this._fileManager = this.isCompilerUnavailable() ? null
                : new ScriptFileManager(this._compiler.getStandardFileManager(this, Locale.ENGLISH,
                        this._config.getEncoding()), this._compilerType);
        this._erroneousScripts = Collections.emptySet();
        this._indexedScripts = this._compiledScripts = Collections.emptyMap();
        this._cacheBuildContext = Collections.emptySet();
        this._sanityLock = new ReentrantLock();
        this._initialRun = true;

        // Without a compiler nothing can be compiled, and under -Xnoclassgc replaced script
        // classes cannot be unloaded, so the cache is forced into load-only mode by adding
        // IMMUTABLE_CACHE to the configured flags.
        if (this.isCompilerUnavailable() || this.isClassGCDisabled()) {
            try {
                if (!flags.contains(JCSCConfigFlag.IMMUTABLE_CACHE)) {
                    flags.add(JCSCConfigFlag.IMMUTABLE_CACHE);
                }
            } catch (RuntimeException e) {
                 throw new IllegalStateException(this.isClassGCDisabled()
                             ? "Class GC disabled by JVM, cache cannot be mutable"
                             : "Java Compiler unavailable, cache cannot be mutable", e);
            }
        }

        final StringBuilder sb = new StringBuilder("Initialized ").append(this._config.getScriptRoot());
        if (this._config.getCacheFile() != null) {
            sb.append(" -> ").append(this._config.getCacheFile());
        } else {
            sb.append(" (no cache file)");
        }

        LOG.info(sb);
    }

    private JavaCompiler getJDKCompiler() {
        // Returns null when the running JVM offers no system compiler.
        return ToolProvider.getSystemJavaCompiler();
    }

    private JavaCompiler getECJCompiler() {
        // Loaded by name at runtime so the class need not be present; any Exception or Error, such
        // as the class being absent or failing to link, yields null and lets the caller fall back.
        try {
            return (JavaCompiler) Class.forName(
                        "org.eclipse.jdt.internal.compiler.tool.EclipseCompiler").newInstance();
        } catch (final Exception | Error e) {
            return null;
        }
    }

    /**
     * Null when no compiler was found.
     */
    public SupportedCompilerType getCompilerType() {
        return this._compilerType;
    }

    /**
     * Traverses the configured folder hierarchy to build the initial index.
     * @throws IOException if there is an IO error during the traversal
     * (check cause for more details)
     */
    void buildIndex() throws IOException {
        // Callers must already hold the lock; the entry points take it before calling.
        if (!this._sanityLock.isHeldByCurrentThread()) {
            throw new IllegalStateException();
        }

        // An identity map works because visitFile interns every key; a new map replaces any
        // earlier index instead of merging with it.
        this._indexedScripts = new IdentityHashMap<>();
        final Path root = this._config.getScriptRoot();
        LOG.info("Traversing " + root + "\u2026");
        final long start = System.nanoTime();
        // Follows symbolic links with no depth limit and uses this object as the visitor; a file
        // that cannot be read, or a link cycle, reaches visitFileFailed and the walk continues.
        Files.walkFileTree(root, Collections.singleton(FileVisitOption.FOLLOW_LINKS),
                Integer.MAX_VALUE, this);
        final long end = System.nanoTime();
        final StringBuilder sb = new StringBuilder("Indexed ").append(this._indexedScripts.size())
                .append(" script source files in ");
        sb.append(TimeAmountInterpreter.consolidateNanos(end - start)).append('.');
        LOG.info(sb.toString());

        // An empty result is swapped for the immutable empty map, so every later step that tests
        // isEmpty returns early.
        if (this._indexedScripts.isEmpty()) {
            this._indexedScripts = Collections.emptyMap();
        }
    }

    //FileVisitor impl.
    @Override
    public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
            throws IOException {
        // Logged for every directory entered, the root included.
        LOG.info("Indexing scripts in " + dir + "\u2026");
        return FileVisitResult.CONTINUE;
    }

    //FileVisitor impl.
    @Override
    public FileVisitResult postVisitDirectory(final Path dir, final IOException exc)
            throws IOException {
        return FileVisitResult.CONTINUE;
    }

    //FileVisitor impl.
    @Override
    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
            throws IOException {
        // Only .java files other than package-info.java become index entries; every other file is
        // passed over.
        if (this.isSourceFile(file)) {
            this.visitFile(file);
        }

        return FileVisitResult.CONTINUE;
    }

    boolean isSourceFile(final Path file) {
        final String filename = file.getFileName().toString();
        // For example Foo.java qualifies, while package-info.java, Foo.class and Foo.java.bak do
        // not.
        return filename.endsWith(JavaFileObject.Kind.SOURCE.extension) && !filename.equals(PACKAGE_INFO);
    }

    //FileVisitor impl.
    @Override
    public FileVisitResult visitFileFailed(final Path file, final IOException exc)
            throws IOException {
        // Logs the path relative to the root and keeps walking, so one unreadable entry does not
        // abort indexing.
        LOG.error(this._config.getScriptRoot().relativize(file), exc);
        return FileVisitResult.CONTINUE;
    }

    /**
     * Adds one index entry per source file whose dependency set starts as null, to be filled
     * during dependency resolution.
     */
    private void visitFile(Path file) throws IOException {
        final Path root = this._config.getScriptRoot();
        final Path relPath = root.relativize(file);
        // Builds the binary name from the path below the root: root/com/foo/Bar.java gives
        // "com.foo.Bar.java.", and cutting the five characters of ".java" plus the trailing dot
        // leaves "com.foo.Bar".
        final StringBuilder binName = new StringBuilder();
        for (int i = 0; i < relPath.getNameCount(); ++i) {
            binName.append(relPath.getName(i)).append('.');
        }

        //strip the source file extension and the trailing dot
        binName.setLength(binName.length() - JavaFileObject.Kind.SOURCE.extension.length() - 1);
        final String className = binName.toString();

        // The file object keeps the root and the relative path apart; the relative path is what
        // error reports and cache records use later.
        final ScriptFileObject sfo = new ScriptFileObject(root, relPath,
                this._config.getEncoding());
        //class names are interned, as the index is an IdentityHashMap
        this._indexedScripts.put(className.intern(), new ScriptEntry(sfo, null));
        LOG.trace("Indexed " + file.getFileName());
    }

    //DiagnosticListener impl.
    @Override
    public void report(final Diagnostic<? extends JavaFileObject> diagnostic) {
        // Only errors mark a source as erroneous; warnings and notes are forwarded but never cause
        // exclusion.
        if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
            this._erroneousScripts.add(diagnostic.getSource());
        }

        // Forwarded only while resolveDependencies or compileAll has installed a handler.
        if (this._activeReportingHandler != null) {
            this._activeReportingHandler.report(diagnostic);
        }
    }

    /**
     * Uses Java's annotation processing to resolve the dependencies
     * between the indexed scripts.
     * @throws DependencyResolutionException
     * @throws InvalidScriptRootException
     */
    void resolveDependencies() throws DependencyResolutionException, InvalidScriptRootException {
        // Requires the caller's lock; an empty index leaves nothing to analyze and also leaves
        // _initialRun unchanged.
        if (!this._sanityLock.isHeldByCurrentThread()) {
            throw new IllegalStateException();
        } else if (this._indexedScripts.isEmpty()) {
            return; //no log message, that's OK
        }

        // Captured before clearing, so only this first run tells the reporter it is the initial
        // one.
        final boolean init = this._initialRun;
        this._initialRun = false;
        LOG.info("Analyzing dependencies within " + this._config.getScriptRoot() + "\u2026");
        boolean success = false;
        final long start = System.nanoTime();
        final AptReportingHandler reporter = this._config.getAptReportingHandler();
        // A failing start callback is logged and processing goes on; the handler is then not
        // installed, since the assignment follows the callback.
        try {
            if (reporter != null) {
                if (init) {
                    reporter.onFirstStart();
                } else {
                    reporter.onStart();
                }

                this._activeReportingHandler = reporter;
            }
        } catch (final RuntimeException e) {
            LOG.error("Annotation processing handler", e);
        }

        // Stays empty unless scripts are excluded; the finally block hands it to the reporter.
        Collection<Path> reportedErrors = Collections.emptyList();
        this._erroneousScripts = new HashSet<>();
        final int excludedScripts;
        try {
            // The compiler receives these file objects; this list shrinks as faulty scripts are
            // excluded, while the index itself is pruned only after the loop.
            final List<ScriptFileObject> allSourceFiles =
                new ArrayList<>(this._indexedScripts.size());
            for (final ScriptEntry se : this._indexedScripts.values()) {
                allSourceFiles.add(se.getFile());
            }

            // Each pass reruns annotation processing on the remaining files. Scripts that report
            // errors are removed and the rest are processed again, until a pass has no errors, no
            // error can be traced to a remaining file, or no file is left. success reflects the
            // last pass only.
            boolean excludedAny;
            do {
                excludedAny = false;
                this._erroneousScripts.clear();
                //don't bother about any previous session remnants
                this._indexedScripts.values().forEach((final ScriptEntry se) -> {
                    se.setDependencies(null);
                });

                // Starts with the no-op writer so a failing supplier still leaves a usable output;
                // whichever writer is used is closed after every pass.
                Writer customOut = NoOpWriterSupplier.getInstance().get(true);
                try {
                    customOut = this._config.getCustomCompilerOutputWriterSupplier().get(true);
                } catch (final IOException e) {
                    LOG.warn("Custom apt output", e);
                }

                try {
                    // Runs annotation processing with the processor options over the remaining
                    // source files, with a single DependencyResolver constructed with this object;
                    // no class names are passed.
                    final JavaCompiler.CompilationTask apt = this._compiler.getTask(customOut,
                            this._fileManager, this,
                            this._config.getCompilerOptions(this._compilerType).getProcessorOptions(),
                            null, allSourceFiles);

                    apt.setProcessors(Collections.singleton(new DependencyResolver(this)));
                    try {
                        // False means the compiler reported errors; the per-source errors gathered
                        // by report decide what gets excluded.
                        success = apt.call();
                    } catch (final RuntimeException ex) {
                        final Throwable cause;
                        // This cause signals that a processed top-level class was not indexed,
                        // which preverify checks; the names are compared with the index keys to
                        // work out in which direction the script root is off.
                        if ((cause = ex.getCause()) instanceof UnexpectedClassDuringPreprocessingException) {
                            final Set<String> faultingClasses = new HashSet<>(
                                    ((UnexpectedClassDuringPreprocessingException) cause).getAllProcessedClasses());
                            // What remains are the processed names the index does not know; if
                            // every name is known the mismatch cannot be explained.
                            faultingClasses.removeAll(this._indexedScripts.keySet());
                            if (faultingClasses.isEmpty()) {
                                throw new AssertionError("apt ignores some of the source files");
                            }

                            // Only one unknown name is examined, and each index key is tested
                            // against it in both directions.
                            final String faultingClass = faultingClasses.iterator().next();
                            for (final Map.Entry<String, ScriptEntry> e :
                                     this._indexedScripts.entrySet()) {
                                final String possiblyWrongFQCN = e.getKey();
                                final Path incorrectScriptRoot = this._config.getScriptRoot().normalize();
                                int lengthOfIgnoredParents;
                                // The processed name contains the index key after a prefix, as
                                // with processed "com.foo.Bar" and key "foo.Bar" at offset 4, so
                                // the root lies too deep.
                                if ((lengthOfIgnoredParents = faultingClass.indexOf(
                                                possiblyWrongFQCN)) > 0) {
                                    //the script root lies below the root of the package hierarchy
                                    Path correctScriptRoot = incorrectScriptRoot;
                                    int i = -1;
                                    // Each dot before the offset is one missing package level: in
                                    // "com.foo.Bar" only the dot at 3 lies before 4, so one ".."
                                    // is appended and normalize turns root/.. into the parent
                                    // directory.
                                    while ((i = faultingClass.indexOf('.', i + 1)) != -1
                                            && i < lengthOfIgnoredParents) {
                                        correctScriptRoot = correctScriptRoot.resolve("..");
                                    }

                                    throw new InvalidScriptRootException(incorrectScriptRoot,
                                            correctScriptRoot.normalize());
                                } else if ((lengthOfIgnoredParents = possiblyWrongFQCN.indexOf(
                                                faultingClass)) > 0) {
                                    //the script root lies above the root of the package hierarchy
                                    Path correctScriptRoot = incorrectScriptRoot;
                                    // Example: the processed name "com.foo.Bar" is found at offset
                                    // 8 of the indexed key "scripts.com.foo.Bar". Starting from
                                    // the dot at offset 7, the preceding segments are resolved onto
                                    // the root in their order, giving root/scripts.
                                    int i = lengthOfIgnoredParents - 1, j = i;
                                    // With key "a.b.com.foo.Bar" and offset 4, the first round
                                    // resolves "b" giving root/b; the next search for a dot
                                    // returns -1, so "a" is put in front, giving root/a/b, and j,
                                    // now -1, ends the loop.
                                    while (j != -1 && (i = possiblyWrongFQCN.lastIndexOf('.',
                                                         i - 1)) != -2) {
                                        // Each step places one segment directly under the root and
                                        // re-attaches the path built so far, so the segments end
                                        // up in their original order.
                                        correctScriptRoot = incorrectScriptRoot.resolve(
                                                possiblyWrongFQCN.substring(i + 1, j)).resolve(
                                                incorrectScriptRoot.relativize(correctScriptRoot));
                                        j = i;
                                    }

                                    throw new InvalidScriptRootException(incorrectScriptRoot,
                                            correctScriptRoot);
                                }
                            }

                            // No index key relates to the unknown name in either direction, so no
                            // corrected root can be derived.
                            throw new AssertionError("apt requests processing for " + faultingClass);
                        }

                        // Any other runtime failure propagates unchanged; the finally blocks still
                        // close the writer and notify the reporter.
                        throw ex;
                    }
                } finally {
                    if (customOut != null) {
                        try {
                            customOut.close();
                        } catch (final IOException e) {
                            //nothing to do
                        }
                    }
                }

                //erroneous scripts are not excluded when working scripts are required
                if (this._config.getFlags().contains(JCSCConfigFlag.REQUIRE_WORKING_SCRIPTS)) {
                    // With this flag errors stay in the list, so a failing first pass ends in
                    // DependencyResolutionException rather than in exclusion.
                    break;
                }

                //exclude the erroneous scripts and try another pass
                for (final JavaFileObject err : this._erroneousScripts) {
                    final String errName = err.getName();
                    LOG.trace("Removing from further processing: " + errName);
                    final Path badSourcePath = Paths.get(errName).toAbsolutePath();
                    boolean removed = false;
                    Iterator<ScriptFileObject> it = allSourceFiles.iterator();
                    while (it.hasNext()) {
                        //it is not guaranteed that the file name format will
                        //be inherently predictable
                        if (Paths.get(it.next().getName()).toAbsolutePath()
                                .equals(badSourcePath)) {
                            it.remove();
                            removed = true;
                            LOG.trace(errName + " removed.");
                            break;
                        }
                    }

                    // A source already removed or not among the list is only logged.
                    if (!removed) {
                        LOG.warn("Cannot exclude faulty script: " + errName);
                    }

                    // A pass that excludes nothing ends the loop even if errors remain, and so
                    // does an emptied list.
                    excludedAny |= removed;
                }
            } while (excludedAny && !allSourceFiles.isEmpty());

            // Counts sources dropped over all passes, e.g. 12 indexed and 9 remaining gives 3.
            excludedScripts = this._indexedScripts.size() - allSourceFiles.size();
            if (excludedScripts > 0) {
                reportedErrors = new ArrayList<>(excludedScripts);

                // Index entries whose file object no longer appears in the list are removed, so
                // compilation sees only the survivors; their relative paths go to the reporter.
                final Set<ScriptFileObject> quickCheck = new HashSet<>(allSourceFiles);
                final Iterator<ScriptEntry> it = this._indexedScripts.values().iterator();
                while (it.hasNext()) {
                    final ScriptFileObject sfo = it.next().getFile();
                    if (!quickCheck.contains(sfo)) {
                        it.remove();

                        reportedErrors.add(sfo.getRelativePath());
                    }
                }
            }
        } finally {
            // Restores the idle state whatever happened, so diagnostics are no longer collected or
            // forwarded.
            this._erroneousScripts = Collections.emptySet();
            this._activeReportingHandler = null;
            if (reporter != null) {
                try {
                    // onFailure also fires when the first pass threw, as success then stays false;
                    // exceptions from these callbacks are logged and not rethrown.
                    if (!success) {
                        reporter.onFailure();
                    } else if (init) {
                        reporter.onInitialEnd(reportedErrors);
                    } else {
                        reporter.onEnd(reportedErrors);
                    }
                } catch (final RuntimeException e) {
                    LOG.error("Annotation processing handler", e);
                }
            }
        }

        final long end = System.nanoTime();
        if (success) {
            LOG.trace(".... success!");
            if (excludedScripts > 0) {
                LOG.info("Excluded " + excludedScripts + " erroneous scripts from further processing.");
            }

            final StringBuilder sb = new StringBuilder("Resolved dependencies of ");
            sb.append(this._indexedScripts.size()).append(" script classes in ");
            sb.append(TimeAmountInterpreter.consolidateNanos(end - start)).append('.');
            LOG.info(sb);
        } else {
            // The index is dropped before throwing, so no partly resolved chains remain.
            this._indexedScripts = Collections.emptyMap();
            throw new DependencyResolutionException("Generic apt failure");
        }
    }

    /**
     * Every top-level class the compiler sees must be in the index; a pass after excluding faulty
     * scripts sees fewer. Any other class aborts processing, and resolveDependencies catches it to
     * locate the package root.
     */
    void preverify(final Set<String> topLevelClassesInSourceFiles)
            throws UnexpectedClassDuringPreprocessingException {
        if (!this._indexedScripts.keySet().containsAll(topLevelClassesInSourceFiles)) {
            throw new UnexpectedClassDuringPreprocessingException(topLevelClassesInSourceFiles);
        }
    }

    /**
     * Merges one top-level class's reported dependencies into chains, where all members of a chain
     * point at the same mutable set. Names are interned first because the index is an identity
     * map, and the array is overwritten in place. Example: A reports [B] while B has no set, so A
     * and B both get {A, B}; then C reports [B], adopts that set and adds itself, leaving A, B and
     * C sharing {A, B, C}.
     */
    void reportDependencies(String topLevelClassName, final String[] dependencies) {
        topLevelClassName = topLevelClassName.intern();

        for (int i = 0; i < dependencies.length; ++i) {
            dependencies[i] = dependencies[i].intern();
        }

        LOG.trace("Class " + topLevelClassName + " dependencies: " + Arrays.toString(dependencies));

        ScriptEntry se;
        // A name outside the index is reported as a sanity diagnostic and ignored; nothing is
        // recorded for it.
        if ((se = this._indexedScripts.get(topLevelClassName)) == null) {
            LOG.error("[SANITY] Unexpected class: " + topLevelClassName);
            if (this._activeReportingHandler != null) {
                this._activeReportingHandler.onSanityDiagnostic(
                        "Class removed from index: " + topLevelClassName);
            }

            return;
        }

        // May already be set when another class listed this one earlier.
        Set<String> currentClassDependencies = se.getDependencies();

        for (int i = 0; i < dependencies.length; ++i) {
            final String processedDependency = dependencies[i];
            final ScriptEntry dse;
            if ((dse = this._indexedScripts.get(processedDependency)) == null) {
                // Nulled, so the name enters no chain: nothing could be compiled or cached for it.
                dependencies[i] = null;
                LOG.error("Missing dependency class: " + processedDependency);
                if (this._activeReportingHandler != null) {
                    this._activeReportingHandler.onCustomDiagnostic("Invalid dependency declaration: class " +
                            processedDependency + " in " + topLevelClassName + ".java");
                }
            } else {
                final Set<String> dependentClassDependencies = dse.getDependencies();

                //entry.dependencies can be null as annotation processing can be commenced in any order
                if (dependentClassDependencies != null) {
                    // Nulled because this dependency's chain is merged right here and needs no
                    // handling in the loop below.
                    dependencies[i] = null;

                    // Adopting the other set makes this class a member of that chain without
                    // copying it.
                    if (currentClassDependencies == null) {
                        currentClassDependencies = dependentClassDependencies;
                    } else {
                        // The other chain's members are added to this class's set and each of them
                        // is repointed, so all of them now share this class's set.
                        currentClassDependencies.addAll(dependentClassDependencies);
                        for (final String dependency : dependentClassDependencies) {
                            final ScriptEntry dependencyEntry = this._indexedScripts.get(dependency);
                            dependencyEntry.setDependencies(currentClassDependencies);
                        }
                    }
                }
            }
        }

        // A class with no dependencies, or none with a set yet, starts a fresh set.
        if (currentClassDependencies == null) {
            currentClassDependencies = new HashSet<>();
        }

        currentClassDependencies.add(topLevelClassName); //include self as well
        // Unresolved dependencies join this class's set and are pointed at it; names absent from
        // the index were nulled above.
        for (final String unproccessed : dependencies) {
            if (unproccessed != null) {
                currentClassDependencies.add(unproccessed);
                final ScriptEntry dse;
                if ((dse = this._indexedScripts.get(unproccessed)) != null) {
                    dse.setDependencies(currentClassDependencies);
                }
            }
        }

        // Stored last so the class points at the final merged set, even when it started out null.
        se.setDependencies(currentClassDependencies);
        LOG.trace("New resolution: " + currentClassDependencies);
    }

    /**
     * Stores the priority on the file object, where initialize sorts by it and writeToCache saves
     * it; lower values initialize first.
     */
    void reportInitializationPriority(String topLevelClassName, final double initializationPriority) {
        topLevelClassName = topLevelClassName.intern();
        LOG.trace("Class " + topLevelClassName + " priority: " + initializationPriority);
        ScriptEntry se;
        if ((se = this._indexedScripts.get(topLevelClassName)) == null) {
            LOG.error("[SANITY] Unexpected class: " + topLevelClassName);
            if (this._activeReportingHandler != null) {
                this._activeReportingHandler.onSanityDiagnostic(
                        "Class removed from index: " + topLevelClassName);
            }
        } else {
            se.getFile().setInitPriority(initializationPriority);
        }
    }

    /**
     * Compiles every indexed class and replaces the compiled map with the result.
     */
    void compileAll(final Map<Class<?>, RuntimeException> fqcn2InitException) {
        this.compileAll(this._indexedScripts.keySet(), true, fqcn2InitException);
    }

    /**
     * classes may be a subset of the index; a chain already compiled or already failed in this
     * call is skipped when another of its members comes up.
     */
    private void compileAll(final Set<String> classes, final boolean reinitializeMap,
            final Map<Class<?>, RuntimeException> fqcn2InitException) {
        if (!this._sanityLock.isHeldByCurrentThread()) {
            throw new IllegalStateException();
        } else if (this._indexedScripts.isEmpty()) {
            return; //no log message, that's OK
        }

        final boolean init = this._initialRun;
        this._initialRun = false;
        final Path root = this._config.getScriptRoot();
        LOG.info("Compiling " + classes.size() + " script classes in " + root + "\u2026");
        // Both keyed by interned names; enclosedClasses gathers nested classes found during
        // compilation, which never appear in the index.
        final Map<String, ScriptEntry> compiledScripts = new IdentityHashMap<>(),
                                       enclosedClasses = new IdentityHashMap<>();
        final Set<String> failedToCompile = new HashSet<>();
        final JavacReportingHandler reporter = this._config.getCompilerReportingHandler();
        try {
            if (reporter != null) {
                if (init) {
                    reporter.onFirstStart();
                } else {
                    reporter.onStart();
                }

                this._activeReportingHandler = reporter;
            }
        } catch (final RuntimeException e) {
            LOG.error("Annotation processing handler", e);
        }

        // Maps the faulty files of each failed chain to that chain's top-level classes; filled
        // only when a reporter is configured.
        Map<Collection<Path>, Collection<String>> reportedCompilationErrors = new HashMap<>();
        final long start = System.nanoTime();
        try {
            for (final String className : classes) {
                // The first class of a chain to be reached compiles the whole chain, so each chain
                // is compiled at most once per call.
                if (!compiledScripts.containsKey(className) && !failedToCompile.contains(className)) {
                    final ScriptEntry se = this._indexedScripts.get(className);
                    // A copy taken before compiling, because compileSingleChain adds nested class
                    // names to the shared chain set itself; the copy therefore holds only
                    // top-level names.
                    final Set<String> compiledTopLevelClasses = new HashSet<>(
                            getCompleteDependencyChain(se, className));
                    final Set<JavaFileObject> compileErrors = this.compileSingleChain(className, se,
                            enclosedClasses, fqcn2InitException);
                    // Read again after compiling, so it now also lists nested classes; this works
                    // for a class without dependencies too, since compileSingleChain then stores
                    // the set it added them to.
                    final Set<String> compiledAllLevelClasses = getCompleteDependencyChain(se, className);
                    // An empty error set counts as success, and every name of the chain is then
                    // registered as compiled.
                    if (compileErrors.isEmpty()) {
                        for (final String compiledClass : compiledAllLevelClasses) {
                            //top-level classes come from the index, enclosed ones
                            //from the classes discovered during compilation
                            compiledScripts.put(compiledClass,
                                    (compiledTopLevelClasses.contains(compiledClass)
                                        ? this._indexedScripts : enclosedClasses).get(compiledClass));
                        }

                        continue;
                    }

                    if (reporter != null) {
                        final Path absoluteRoot = root.toAbsolutePath();
                        final Collection<Path> erroneousScripts = new ArrayList<>(compileErrors.size());
                        for (final JavaFileObject faultyScript : compileErrors) {
                            // Paths come from each file object's URI and are made relative to the
                            // absolute root, e.g. /work/scripts/com/foo/Bar.java becomes
                            // com/foo/Bar.java.
                            erroneousScripts.add(absoluteRoot.relativize(
                                        Paths.get(faultyScript.toUri())));
                        }

                        reportedCompilationErrors.put(erroneousScripts, compiledTopLevelClasses);
                    }

                    //do not recompile a failed dependency chain
                    compiledTopLevelClasses.forEach(compiledTopLevelClass -> failedToCompile.add(compiledTopLevelClass));
                }
            }
        } finally {
            // Cleared before the end callbacks; exceptions thrown by these callbacks are not
            // caught here.
            this._activeReportingHandler = null;
            if (reporter != null) {
                if (init) {
                    reporter.onInitialEnd(reportedCompilationErrors);
                } else {
                    reporter.onEnd(reportedCompilationErrors);
                }
            }
        }

        final long end = System.nanoTime();
        final StringBuilder sb = new StringBuilder("Compiled ");
        // The enclosed count is subtracted from all compiled names, e.g. 10 names with 3 enclosed
        // logs 7 top-level and 3 inner classes.
        sb.append(compiledScripts.size() - enclosedClasses.size()).append(" top-level and ").append(
                enclosedClasses.size());
        sb.append(" inner script classes in ").append(
                TimeAmountInterpreter.consolidateNanos(end - start)).append('.');
        LOG.info(sb);

        if (!failedToCompile.isEmpty()) {
            LOG.info("Failed compiling " + failedToCompile.size() + " script classes in " + root +
                        ". See log file(s) for details.");
        }

        // The index is no longer needed; compiled state now lives only in _compiledScripts.
        this._indexedScripts = Collections.emptyMap();
        // A full compile replaces the map, while a single-script compile merges into it, unless it
        // is still the shared immutable empty map, which cannot take putAll. Merging overwrites
        // the entries of recompiled names.
        if (reinitializeMap || this._compiledScripts == Collections.EMPTY_MAP) {
            this._compiledScripts = compiledScripts;
        } else {
            this._compiledScripts.putAll(compiledScripts);
        }
        //no need to empty the enclosedClasses map - it's a local variable
    }

    /**
     * Compiles one chain in a single compiler call, then loads and initializes its classes;
     * returns the sources that reported errors, which is empty on success.
     */
    private Set<JavaFileObject> compileSingleChain(final String chainMemberClassName,
            final ScriptEntry chainMemberWrapper, final Map<String, ScriptEntry> enclosedClasses,
            final Map<Class<?>, RuntimeException> fqcn2InitException) {
        if (!this._sanityLock.isHeldByCurrentThread()) {
            throw new IllegalStateException();
        }

        // This is the chain set itself, not a copy, so the nested names added below change what
        // every member of the chain sees.
        final Set<String> classesToCompile = getCompleteDependencyChain(chainMemberWrapper,
                chainMemberClassName);
        // Both maps are cleared in the finally block, so each call starts from empty maps;
        // compiled supplies the compilation units, and discovered is read after compilation, its
        // entries then being treated as nested classes.
        final Map<String, ScriptFileObject> compiled = this._fileManager.getCurrentlyCompiledClasses(),
                                            discovered =
            this._fileManager.getDiscoveredEnclosedClasses();

        LOG.trace("**** Compiling:");
        for (final String classToCompile : classesToCompile) {
            final ScriptEntry compiledClassWrapper;
            // Names absent from the index, such as missing dependencies, and names containing '$'
            // are left out; nested classes are compiled from their enclosing source.
            if ((compiledClassWrapper = this._indexedScripts.get(classToCompile)) == null ||
                         classToCompile.contains("$")) {
                //nested classes are not compiled on their own
                continue;
            }

            compiled.put(classToCompile, compiledClassWrapper.getFile());
            LOG.trace("       " + classToCompile);
        }

        try {
            Set<JavaFileObject> result = Collections.emptySet();
            // A fresh set so report collects the error sources of this call only.
            this._erroneousScripts = new HashSet<>();
            final boolean success;
            Writer customOut = NoOpWriterSupplier.getInstance().get(true);
            try {
                customOut = this._config.getCustomCompilerOutputWriterSupplier().get(true);
            } catch (final IOException e) {
                LOG.warn("Custom javac output", e);
            }

            try {
                final JavaCompiler.CompilationTask javac = this._compiler.getTask(customOut,
                        this._fileManager, this,
                        this._config.getCompilerOptions(this._compilerType).getCompilerOptions(),
                        null, compiled.values());
                success = javac.call();
                // Taken inside the try so the collected set survives the reset in finally.
                result = this._erroneousScripts;
            } finally {
                this._erroneousScripts = Collections.emptySet();
                if (customOut != null) {
                    try {
                        customOut.close();
                    } catch (IOException e) {
                        //nothing to do
                    }
                }
            }

            // For example a chain of three files logs "Could not compile (compilation error): A
            // (and 3 related classes)", the count being the whole map size with the named class
            // included.
            if (!success) {
                LOG.warn("Could not compile (compilation error): " + chainMemberClassName + (compiled.size() > 1
                            ? " (and " + compiled.size() + " related classes)" : ""));
                return result;
            }

            LOG.trace(".... success!");
            // Nested classes join the chain set, so they are written to the cache and found by
            // later lookups; the owner is pointed at the set first because a class without
            // dependencies only had a throwaway singleton.
            if (!discovered.isEmpty()) {
                chainMemberWrapper.setDependencies(classesToCompile);
                for (final Map.Entry<String, ScriptFileObject> e : discovered.entrySet()) {
                    final String dClassName = e.getKey();
                    classesToCompile.add(dClassName);
                    final ScriptFileObject sfo = e.getValue();
                    // Each nested class shares the chain set of its owner.
                    enclosedClasses.put(dClassName, new ScriptEntry(sfo, classesToCompile));

                    //transfer the discovered enclosed class to the compiled classes map
                    compiled.put(dClassName, sfo);
                }
            }

            // Top-level and nested classes are initialized together, in priority order.
            this.initialize(compiled, fqcn2InitException);
            return Collections.emptySet();
        } finally {
            // Emptied even on failure so the next chain does not reuse these entries.
            compiled.clear();
            discovered.clear();
        }
    }

    /**
     * Loads every class of a chain through one new class loader and passes each to the configured
     * initializer in ascending init priority; Collections.sort is stable, so equal priorities keep
     * the map's iteration order.
     */
    private void initialize(final Map<String, ScriptFileObject> compiledClassChain,
            final Map<Class<?>, RuntimeException> fqcn2Exception) {
        if (!this._sanityLock.isHeldByCurrentThread()) {
            throw new IllegalStateException();
        }

        final List<IPSortObject> ordered = new ArrayList<>(compiledClassChain.size());
        for (final Map.Entry<String, ScriptFileObject> e : compiledClassChain.entrySet()) {
            ordered.add(new IPSortObject(e.getValue(), e.getKey()));
        }

        Collections.sort(ordered);

        // One loader per chain, built on that chain's file objects, so classes of different chains
        // live in different loaders.
        final IClassLoader loader = new FlatClassLoader(compiledClassChain);
        try {
            final IScriptInitializer si = this._config.getInitializer();
            for (final IPSortObject p : ordered) {
                final String className = p._name;
                final Class<?> anyLevelClass = loader.findClass(className);
                try {
                    // A RuntimeException from one initializer does not stop the rest: it is stored
                    // under the class when a map was given and logged otherwise.
                    si.initialize(anyLevelClass);
                } catch (final RuntimeException e) {
                    if (fqcn2Exception != null) {
                        fqcn2Exception.put(anyLevelClass, e);
                    } else {
                        LOG.error(className, e);
                    }
                }
            }
        } catch (final ClassNotFoundException e) {
            LOG.error(compiledClassChain.keySet(), e);
        }
    }

    /**
     * Same as the map variant with null, so initializer exceptions are only logged.
     */
    public void compileAllScripts() throws MutableOperationInProgressException, IOException,
            DependencyResolutionException {
        this.compileAllScripts(null);
    }

    public void compileAllScripts(final Map<Class<?>, RuntimeException> fqcn2InitException)
            throws MutableOperationInProgressException, IOException, DependencyResolutionException,
            InvalidScriptRootException {
        // The immutable check throws IllegalStateException before any lock attempt, and tryLock
        // fails at once rather than waiting.
        if (this._config.getFlags().contains(JCSCConfigFlag.IMMUTABLE_CACHE)) {
            throw new IllegalStateException("Cache not mutable");
        } else if (!this._sanityLock.tryLock()) {
            throw new MutableOperationInProgressException();
        }

        try {
            this.buildIndex();
            if (this._config.getFlags().contains(JCSCConfigFlag.DO_NOT_LOAD_STALE_CACHE)) {
                // Captured right after indexing and before resolution, so the context lists every
                // indexed source, including those resolution later excludes, just as the staleness
                // check lists every source on disk.
                this.createCacheBuildContext();
            }

            this.resolveDependencies();
            this.compileAll(fqcn2InitException);
        } finally {
            // The index is discarded even after an exception, before the lock is released.
            this._indexedScripts = Collections.emptyMap();
            this._sanityLock.unlock();
        }
    }

    public void compileSingleScript(String fqcn) throws MutableOperationInProgressException,
            IOException, DependencyResolutionException, IllegalArgumentException {
        this.compileSingleScript(fqcn, null);
    }

    public void compileSingleScript(String fqcn, final Map<Class<?>, RuntimeException> fqcn2InitException)
            throws MutableOperationInProgressException, IOException, DependencyResolutionException,
            IllegalArgumentException, InvalidScriptRootException {
        if (this._config.getFlags().contains(JCSCConfigFlag.IMMUTABLE_CACHE)) {
            throw new IllegalStateException("Cache not mutable");
        }

        // Interned so identity lookups in the maps match; a null name fails here with a
        // NullPointerException before any lock is taken.
        fqcn = fqcn.intern();
        if (!this._sanityLock.tryLock()) {
            throw new MutableOperationInProgressException();
        }

        try {
            // The whole tree is reindexed, since dependencies may have changed in any file.
            this.buildIndex();
            final ScriptEntry current = this._compiledScripts.get(fqcn),
                              neu = this._indexedScripts.get(fqcn);

            if (neu == null) {
                // A script that is compiled but gone from disk must be unloaded instead; one in
                // neither map does not exist.
                throw new IllegalArgumentException(current != null
                            ? "Please use the 'unload' operation instead"
                            : ("No such script: " + fqcn));
            }

            // Resolution runs over the full index; a requested script excluded for errors is gone
            // from the index afterwards.
            this.resolveDependencies();
            if (this._indexedScripts.get(fqcn) == null) {
                throw new DependencyResolutionException(
                        "Compilation error(s) detected during preprocessing");
            }

            // Grows the set to a fixed point over old and new chains. Example: B used to share {A,
            // B} but now resolves to {B}, and A now resolves to {A, C}; the first wave gives {A,
            // B}, the second {A, B, C}, and the third adds nothing. nextWave starts as a copy, so
            // it never shrinks and the loop ends on the first wave that adds nothing.
            Set<String> classesRequiringCompilation = Collections.singleton(fqcn);
            while (true) {
                final Set<String> nextWave = new HashSet<>(classesRequiringCompilation);
                ScriptEntry prev, next;
                for (final String className : classesRequiringCompilation) {
                    prev = this._compiledScripts.get(className);
                    next = this._indexedScripts.get(className);

                    //include both the previously compiled and the newly
                    //resolved dependency chain
                    if (prev != null) {
                        nextWave.addAll(getCompleteDependencyChain(prev, className));
                    }

                    if (next != null) {
                        nextWave.addAll(getCompleteDependencyChain(next, className));
                    }
                }

                if (nextWave.size() > classesRequiringCompilation.size()) {
                    classesRequiringCompilation = nextWave;
                } else {
                    break;
                }
            }

            //only classes that still exist can be recompiled
            for (final Iterator<String> it = classesRequiringCompilation.iterator();
                    it.hasNext(); ) {
                // Deleted or excluded names are dropped, as they have no index entry to compile
                // from.
                if (!this._indexedScripts.containsKey(it.next())) {
                    it.remove();
                }
            }

            // Merging instead of replacing keeps all other compiled chains.
            this.compileAll(classesRequiringCompilation, false, fqcn2InitException);
        } finally {
            this._indexedScripts = Collections.emptyMap();
            this._sanityLock.unlock();
        }
    }

    public void writeToCache() throws MutableOperationInProgressException, IOException {
        // After the immutable check, an empty compiled map returns without touching the file or
        // the lock.
        if (this._config.getFlags().contains(JCSCConfigFlag.IMMUTABLE_CACHE)) {
            throw new IllegalStateException("Cache not mutable");
        } else if (this._compiledScripts.isEmpty()) {
            return;
        }

        final Path file = this._config.getCacheFile();
        if (!this._sanityLock.tryLock()) {
            throw new MutableOperationInProgressException();
        }

        final long start, end;
        final int topLevelClassCount;
        try {
            LOG.info("Saving compiled script cache to " + file + "\u2026");
            start = System.nanoTime();
            // BEST_COMPRESSION applies with DEFLATE_CACHE; otherwise NO_COMPRESSION stores the data
            // uncompressed. The stream does not end a Deflater it is handed, so finally does.
            final Deflater deflater = new Deflater(this._config.getFlags().contains(
                    JCSCConfigFlag.DEFLATE_CACHE) ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION, true);
            // The streams close in reverse order, finishing the deflate data before the file
            // closes; nowrap true writes raw deflate without a zlib header, matching
            // Inflater(true) in restoreFromCache.
            try (final OutputStream os = Files.newOutputStream(file);
                    final DeflaterOutputStream zos = new DeflaterOutputStream(os, deflater,
                            this._config.getIOBufferSize());
                    final ObjectOutputStream oos = new ObjectOutputStream(zos)) {
                // Since chain members share one set, the first member reached writes the whole
                // chain and the rest are remembered here.
                Set<String> written = new HashSet<>();
                for (final Map.Entry<String, ScriptEntry> compiledEntry : this._compiledScripts.entrySet()) {
                    final String className = compiledEntry.getKey();

                    //classes of an already written dependency chain are skipped
                    if (written.contains(className)) {
                        continue;
                    }

                    final ScriptEntry se = compiledEntry.getValue();
                    // Nested classes belong to the chain set too, so they are written alongside
                    // their owners.
                    final Set<String> interdependentClasses = getCompleteDependencyChain(se, className);
                    written.addAll(interdependentClasses);
                    // Each chain is one block: an int member count, then per member its name, path
                    // segment count, segments, init priority, byte length and class bytes.
                    oos.writeInt(interdependentClasses.size());
                    for (final String interdependentClass : interdependentClasses) {
                        oos.writeUTF(interdependentClass);
                        // Every chain member must have a compiled entry; the bytes come from its
                        // file object.
                        final ScriptFileObject sfo = this._compiledScripts.get(interdependentClass).
                            getFile();
                        final Path relPath = sfo.getRelativePath();
                        // Segments are stored instead of the path string, e.g. com/foo/Bar.java as
                        // 3 then "com", "foo", "Bar.java", so no separator is written into the
                        // file.
                        final int cnt = relPath.getNameCount();
                        oos.writeInt(cnt);
                        for (int i = 0; i < cnt; ++i) {
                            oos.writeUTF(relPath.getName(i).toString());
                        }

                        oos.writeDouble(sfo.getInitPriority());
                        oos.writeInt(sfo.getCompiled().length);
                        oos.write(sfo.getCompiled());
                    }
                }

                // Readers loop until they read this -1 in place of a member count.
                oos.writeInt(-1);    //marker for EOF
                end = System.nanoTime();
            } finally {
                // Releases the native deflater memory, which closing the stream does not do for a
                // deflater handed to it.
                deflater.end();
            }

            //write the build context file
            if (this._config.getFlags().contains(JCSCConfigFlag.DO_NOT_LOAD_STALE_CACHE) &&
                        !this._cacheBuildContext.isEmpty()) {
                final Deflater contextDeflater = new Deflater(this._config.getFlags().contains(
                        JCSCConfigFlag.DEFLATE_CACHE) ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION,
                        true);
                // The context lives beside the cache as a dot-prefixed file, e.g. scripts.cache
                // gets .scripts.cache.
                try (final OutputStream os = Files.newOutputStream(this.getBuildContextFile());
                        final DeflaterOutputStream zos = new DeflaterOutputStream(os,
                                contextDeflater, this._config.getIOBufferSize());
                        final Writer out = new OutputStreamWriter(zos, StandardCharsets.UTF_8)) {
                    // Entries are joined by CRLF without a trailing newline, which readLine in
                    // restoreFromCache accepts; the set is non-empty here, so the first next
                    // succeeds.
                    final Iterator<String> it = this._cacheBuildContext.iterator();
                    out.write(it.next());
                    while (it.hasNext()) {
                        out.append("\r\n").write(it.next());
                    }
                } finally {
                    contextDeflater.end();
                }

                // Cleared so a later write without a new full compile does not rewrite this
                // context.
                this._cacheBuildContext = Collections.emptySet();
            }

            // Counts every compiled name, nested classes included.
            topLevelClassCount = this._compiledScripts.size();
        } finally {
            // Unlocked before the file size is read, since only logging follows.
            this._sanityLock.unlock();
        }

        final StringBuilder sb = new StringBuilder();
        final long filesize;
        try {
            //if it doesn't exist...
            filesize = Files.size(file);
        } catch (final IOException e) {
            // Without a file size only the count and the time are logged.
            sb.append("Saved ").append(topLevelClassCount).append(" compiled script classes in ");
            sb.append(TimeAmountInterpreter.consolidateNanos(end - start)).append('.');
            LOG.info(sb);
            return;
        }

        sb.append("[VFS] ").append(file.getFileName()).append(" -> ").append(topLevelClassCount);
        sb.append(" compiled script classes, ").append(BytesizeInterpreter.round(filesize)).append(
                " written in ");
        sb.append(TimeAmountInterpreter.consolidateNanos(end - start)).append('.');
        LOG.info(sb);
    }

    public void restoreFromCache() throws MutableOperationInProgressException, IllegalStateException,
            NoSuchFileException, IOException, StaleScriptCacheException,
            IncompatibleScriptCacheException {
        this.restoreFromCache(null);
    }

    public void restoreFromCache(final Map<Class<?>, RuntimeException> fqcn2InitException)
            throws MutableOperationInProgressException, IllegalStateException, NoSuchFileException,
            IOException, StaleScriptCacheException, IncompatibleScriptCacheException {
        // Checked before taking the lock: a restore only fills an empty compiled map, so it works
        // again after purge.
        if (!this._compiledScripts.isEmpty()) {
            throw new IllegalStateException(
                    "Cannot restore cache after script initialization, consider recompiling all scripts instead");
        }

        final Path file = this._config.getCacheFile();
        if (this._config.getFlags().contains(JCSCConfigFlag.DO_NOT_LOAD_STALE_CACHE)) {
            final FileTime buildTime;
            // A labeled block left early when there is no cache file; the missing file then fails
            // again when opened below.
            STALENESS_CHECK:
            {
                try {
                    // The cache's modification time serves as its build time; any source modified
                    // later makes the cache stale.
                    buildTime = Files.getLastModifiedTime(file);
                } catch (final NoSuchFileException e) {
                    break STALENESS_CHECK;
                }

                LOG.info("Verifying cache validity…");
                try {
                    final Path buildContextFile = this.getBuildContextFile();
                    final Set<String> expectedFiles;
                    // The stream does not end an Inflater it is handed, so finally does.
                    final Inflater inflater = new Inflater(true);
                    try (final InputStream is = Files.newInputStream(buildContextFile);
                            final InflaterInputStream zis = new InflaterInputStream(is,
                                    inflater, this._config.getIOBufferSize());
                            final Reader r = new InputStreamReader(zis, StandardCharsets.UTF_8);
                            final BufferedReader in = new BufferedReader(r)) {
                        // Compared with the current tree by set equality, so line order and
                        // duplicates do not matter.
                        expectedFiles = new TreeSet<>();
                        String line;
                        while ((line = in.readLine()) != null) {
                            expectedFiles.add(line);
                        }
                    } catch (final NoSuchFileException e) {
                        // Without a context there is nothing to compare, so the cache counts as
                        // stale.
                        LOG.info("No build context is available to verify.");
                        throw new StaleScriptCacheException();
                    } finally {
                        inflater.end();
                    }

                    final AtomicBoolean stale = new AtomicBoolean(false);
                    final Set<String> currentFiles = new TreeSet<>();
                    final Path sourceRoot = this._config.getScriptRoot();
                    // Walks the sources the way buildIndex does and records each as a
                    // build-context entry.
                    Files.walkFileTree(sourceRoot, Collections.singleton(FileVisitOption.FOLLOW_LINKS),
                            Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(final Path sourceFile,
                                final BasicFileAttributes attrs) throws IOException {
                            if (!JavaClassScriptCache.this.isSourceFile(sourceFile)) {
                                return FileVisitResult.CONTINUE;
                            }

                            currentFiles.add(JavaClassScriptCache.this.
                                    getSourceFileAsBuildContextEntry(sourceFile));
                            // A source newer than the cache stops the walk at once; the partial
                            // set of current files no longer matters then.
                            if (Files.getLastModifiedTime(sourceFile).compareTo(
                                    buildTime) > 0) {
                                stale.set(true);
                                return FileVisitResult.TERMINATE;
                            }

                            return FileVisitResult.CONTINUE;
                        }
                    });

                    // Both conditions are needed: equal sets catch added or deleted sources, the
                    // timestamps catch edited ones. Deleting com/foo/Old.java, for example, leaves
                    // every timestamp older but makes the sets differ.
                    if (!stale.get() && expectedFiles.equals(currentFiles)) {
                        LOG.info("Cache file is up-to-date.");
                    } else {
                        LOG.info("Cache file is out-of-date.");
                        throw new StaleScriptCacheException();
                    }
                } catch (final IOException e) {
                    // IO failures during the check are rethrown unchecked before the lock below is
                    // taken.
                    throw new RuntimeException(e);
                }
            }
        }

        if (!this._sanityLock.tryLock()) {
            throw new MutableOperationInProgressException();
        }

        final long start, end;
        final int topLevelClassCount;
        try {
            LOG.info("Loading compiled script cache from " + file + "\u2026");
            start = System.nanoTime();
            final Inflater inflater = new Inflater(true);
            try (final InputStream is = Files.newInputStream(file);
                    final InflaterInputStream zis = new InflaterInputStream(is,
                            inflater, this._config.getIOBufferSize());
                    final ObjectInputStream ois = new ObjectInputStream(zis)) {
                // A fresh map is installed before reading, so chains read before a failure remain
                // registered and initialized.
                this._compiledScripts = new IdentityHashMap<>();
                Map<String, ScriptFileObject> compiledClassChain = new HashMap<>();
                int size;
                // Each iteration reads one chain block as written by writeToCache, until the -1
                // marker.
                while ((size = ois.readInt()) != -1) { //marker for EOF
                    final Set<String> interdependentClasses = new HashSet<>();
                    for (int i = 0; i < size; ++i) {
                        // Interned because _compiledScripts is an identity map.
                        final String className = ois.readUTF().intern();
                        interdependentClasses.add(className);
                        final String[] path = new String[ois.readInt()];
                        for (int j = 0; j < path.length; ++j) {
                            path[j] = ois.readUTF();
                        }

                        // Rebuilds the relative path from its stored segments with the local
                        // separator.
                        final Path relPath = Paths.get("", path);
                        final ScriptFileObject sfo = new ScriptFileObject(this._config.getScriptRoot(),
                                relPath, this._config.getEncoding());
                        sfo.setInitPriority(ois.readDouble());
                        final byte[] compiled = new byte[ois.readInt()];
                        ois.readFully(compiled);
                        //there is no file on disk, so we must "push" the data onto the empty "virtual" stream
                        try (OutputStream os = sfo.openOutputStream()) {
                            os.write(compiled);
                        }

                        compiledClassChain.put(className, sfo);
                    }

                    LOG.trace("Loaded " + compiledClassChain + " from cache.");
                    // The chain is loaded and initialized before its entries are registered, with
                    // the same priority ordering as after compilation.
                    this.initialize(compiledClassChain, fqcn2InitException);
                    // One copy of the chain's names is shared by all its entries, restoring the
                    // shared-set layout that writeToCache walks.
                    final Set<String> dependencies = new HashSet<>(compiledClassChain.keySet());

                    compiledClassChain.forEach((String chainClassName, ScriptFileObject chainSfo) ->
                        {
                            this._compiledScripts.put(chainClassName,
                                    new ScriptEntry(chainSfo, dependencies));
                        }
                    );
                    // Cleared for the next block; the registered entries keep the file objects
                    // themselves.
                    compiledClassChain.clear();
                }

                end = System.nanoTime();
                topLevelClassCount = this._compiledScripts.size();
            } catch (final IOException e) {
                final StringBuilder sb = new StringBuilder("[VFS] ").append(file.getFileName());
                // A missing file is logged at info level and other IO failures as warnings; both
                // are rethrown.
                if (e instanceof NoSuchFileException) {
                    LOG.info(sb.append(" is not present."));
                } else {
                    LOG.warn(sb.append(" cannot be loaded."), e);
                }

                throw e;
            } catch (final NoClassDefFoundError e) {
                throw new IncompatibleScriptCacheException(e);
            } finally {
                inflater.end();
            }
        } finally {
            this._sanityLock.unlock();
        }

        // A successful load counts as the first run, so later reporters get onStart rather than
        // onFirstStart.
        this._initialRun = false;
        final StringBuilder sb = new StringBuilder();
        final long filesize;
        try {
            //if it doesn't exist...
            filesize = Files.size(file);
        } catch (final IOException e) {
            sb.append("Loaded ").append(topLevelClassCount).append(" compiled script classes in ");
            sb.append(TimeAmountInterpreter.consolidateNanos(end - start)).append('.');
            LOG.info(sb);
            return;
        }

        sb.append("[VFS] ").append(file.getFileName()).append(" -> ").append(topLevelClassCount);
        sb.append(" script classes loaded, ").append(BytesizeInterpreter.round(filesize)).
        append(" in ").append(TimeAmountInterpreter.consolidateNanos(end - start)).append('.');
        LOG.info(sb);
    }

    /**
     * Follows the same immutability and lock rules as compiling; it drops this object's references
     * to indexed and compiled scripts and the build context, and System.gc after unlocking asks
     * the JVM to collect.
     */
    public void purge() throws MutableOperationInProgressException {
        if (this._config.getFlags().contains(JCSCConfigFlag.IMMUTABLE_CACHE)) {
            throw new IllegalStateException("Cache not mutable");
        } else if (!this._sanityLock.tryLock()) {
            throw new MutableOperationInProgressException();
        }

        try {
            this._indexedScripts.clear();
            this._cacheBuildContext = Collections.emptySet();
            this._compiledScripts.clear();
        } finally {
            this._sanityLock.unlock();
        }

        System.gc();
    }

    /**
     * Waits up to allowedWaitTime milliseconds for the lock instead of failing at once. When no
     * index exists, one is built just for the search and dropped afterwards.
     */
    public Set<String> findIndexedScripts(final String pattern, final int limit,
            final long allowedWaitTime) throws InterruptedException,
            MutableOperationInProgressException, IOException {
        boolean cleanup = false;
        if (!this._sanityLock.tryLock(allowedWaitTime, TimeUnit.MILLISECONDS)) {
            throw new MutableOperationInProgressException();
        }

        try {
            cleanup = this._indexedScripts.isEmpty();
            if (cleanup) {
                this.buildIndex();
            }

            // LITERAL with CASE_INSENSITIVE makes the pattern a plain substring match ignoring
            // case: "bar" matches "com.foo.Bar", and a dot only matches a dot.
            return JavaClassScriptCache.findByPattern(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE |
                                                                      Pattern.LITERAL),
                        this._indexedScripts.keySet(), limit);
        } finally {
            if (cleanup) {
                this._indexedScripts = Collections.emptyMap();
            }

            this._sanityLock.unlock();
        }
    }

    public Set<String> findCompiledScripts(final String pattern, final int limit,
            final long allowedWaitTime) throws InterruptedException,
            MutableOperationInProgressException {
        if (!this._sanityLock.tryLock(allowedWaitTime, TimeUnit.MILLISECONDS)) {
            throw new MutableOperationInProgressException();
        }

        try {
            return JavaClassScriptCache.findByPattern(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE |
                                                                      Pattern.LITERAL),
                        this._compiledScripts.keySet(), limit);
        } finally {
            this._sanityLock.unlock();
        }
    }

    /**
     * Returns at most limit matches in the set's iteration order; as the size test follows the
     * first add, a limit of 0 or less still returns one match when any exists. With no match the
     * immutable empty set comes back.
     */
    private static Set<String> findByPattern(final Pattern pattern,
            final Set<String> elements, final int limit) {
        final Set<String> result = new HashSet<>();
        for (final String elem : elements) {
            if (!pattern.matcher(elem).find()) {
                continue;
            } else {
                result.add(elem);
            }

            if (result.size() >= limit) {
                return result;
            }
        }

        return result.isEmpty() ? Collections.emptySet() : result;
    }

    /**
     * Shared by writeToCache and restoreFromCache so both use the same name; requires a configured
     * cache file.
     */
    private Path getBuildContextFile() {
        final Path cacheFile = this._config.getCacheFile();
        return cacheFile.resolveSibling('.' + cacheFile.getFileName().toString());
    }

    /**
     * Builds the context from the index, so it must run after buildIndex; an empty index yields
     * the empty set, which writeToCache then skips.
     */
    private void createCacheBuildContext() {
        if (this._indexedScripts.isEmpty()) {
            this._cacheBuildContext = Collections.emptySet();
            return;
        }

	final Set<String> context = new TreeSet<>();
        for (final ScriptEntry se : this._indexedScripts.values()) {
            context.add(this.getSourceFileAsBuildContextEntry(se.getFile().getFullPath()));
        }

        this._cacheBuildContext = Collections.unmodifiableSet(context);
    }

    /**
     * Joins the segments below the root with '/', so segments com, foo and Bar.java become
     * com/foo/Bar.java whatever the file system's separator, and written and checked contexts
     * compare equal.
     */
    String getSourceFileAsBuildContextEntry(final Path sourceFile) {
        final Path relativePath = this._config.getScriptRoot().relativize(sourceFile);
        final Iterator<Path> it = relativePath.iterator();
        final StringBuilder sb = new StringBuilder(it.next().toString());
        while (it.hasNext()) {
            sb.append('/').append(it.next());
        }

        return sb.toString();
    }

    /**
     * Returns the shared set itself when present, so a caller that adds to it changes the chain
     * for every member; otherwise a new mutable set holding only the owner.
     */
    private static final Set<String> getCompleteDependencyChain(final ScriptEntry se,
            final String ownerClassName) {
        return se.getDependencies() != null ? se.getDependencies()
            : new HashSet<>(Collections.singleton(ownerClassName));
    }

    /**
     * True only when the JVM was started with exactly -Xnoclassgc among its arguments.
     */
    private boolean isClassGCDisabled() {
        return ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-Xnoclassgc");
    }

    /**
     * Installs a logger to the main classes in the package that declare
     * a public static LOG field.
     * @param loggerFactory a function which produces a valid logger (or throws
     * an IAE if it cannot)
     */
    public static final void installLoggers(final Function<Class<?>, GenericLogger> loggerFactory) {
        // Replaces the public static LOG of each listed class with the factory's logger; a class
        // without such a field is skipped, and a factory throwing IllegalArgumentException is
        // logged. This class comes first, so failures for the others go through the new logger.
        for (final Class<?> classWithLogger : Arrays.asList(JavaClassScriptCache.class,
                    SimpleAbstractScriptInitializer.class, LazyWriterWrapper.class)) {
            try {
                final Field field = classWithLogger.getField("LOG");
                field.set(null, loggerFactory.apply(classWithLogger));
            } catch (final NoSuchFieldException e) {
                //skip
            } catch (final IllegalAccessException | IllegalArgumentException e) {
                LOG.error("Failed to install a logger on " + classWithLogger, e);
            }
        }
    }

    /**
     * True when no compiler was found; the cache is then immutable.
     */
    public boolean isCompilerUnavailable() {
        return this._compilerType == null;
    }

    /**
     * These accessors hand package code the live lock and maps, not copies.
     */
    Lock getSanityLock() {
        return this._sanityLock;
    }

    Map<String, ScriptEntry> getScriptIndex() {
        return this._indexedScripts;
    }

    Map<String, ScriptEntry> getCompiledScripts() {
        return this._compiledScripts;
    }

    /**
     * Pairs a class name with its file object so initialize can sort names by the file's init
     * priority.
     */
    private static final class IPSortObject implements Comparable<IPSortObject> {
        private final ScriptFileObject _sfo;
        final String _name;

        IPSortObject(final ScriptFileObject sfo, final String name) {
            this._sfo = sfo;
            this._name = name;
        }

        /**
         * A lower init priority sorts, and therefore initializes, first; equal ones compare equal,
         * as the sort requires.
         */
        @Override
        public int compareTo(final IPSortObject o) {
            return Double.compare(this._sfo.getInitPriority(), o._sfo.getInitPriority());
        }

        @Override
        public String toString() {
            return this._name;
        }
    }
}
