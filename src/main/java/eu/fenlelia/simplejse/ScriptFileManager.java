package eu.fenlelia.simplejse;

import java.util.HashMap;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

/**
 * Keeps class output in memory: a class of the chain being compiled goes into its own
 * ScriptFileObject, and any other class written (nested, anonymous) into a new one that is put
 * into the discovered map.
 */
public class ScriptFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
    private final SupportedCompilerType _compilerType;
    private final Map<String, ScriptFileObject> _currentlyCompiledClasses = new HashMap<>();
    private final Map<String, ScriptFileObject> _discoveredEnclosedClasses = new HashMap<>();

    public ScriptFileManager(final StandardJavaFileManager fileManager,
            final SupportedCompilerType compilerType) {
        super(fileManager);
        this._compilerType = compilerType;
    }

    /**
     * The live map of the top-level classes being compiled.
     */
    public Map<String, ScriptFileObject> getCurrentlyCompiledClasses() {
        return this._currentlyCompiledClasses;
    }

    /**
     * The live map of the enclosed classes written during compilation, keyed by interned names.
     */
    public Map<String, ScriptFileObject> getDiscoveredEnclosedClasses() {
        return this._discoveredEnclosedClasses;
    }

    @Override
    public JavaFileObject getJavaFileForOutput(final Location location, final String className,
            final JavaFileObject.Kind kind, final FileObject sibling) {
        // javac names classes with dots; ECJ with slashes.
        final String binaryName = this._compilerType == SupportedCompilerType.ECJ
                ? className.replace('/', '.') : className;
        ScriptFileObject sfo = this._currentlyCompiledClasses.get(binaryName);
        if (sfo == null) {
            final int nested = binaryName.indexOf('$');
            sfo = new ScriptFileObject(this._currentlyCompiledClasses.get(
                        nested == -1 ? binaryName : binaryName.substring(0, nested)));
            this._discoveredEnclosedClasses.put(binaryName.intern(), sfo);
        }

        return sfo;
    }
}
