package eu.fenlelia.simplejse;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the classes of one chain from their compiled bytes, so they can link to each other. Its
 * parent is the library's own class loader, so scripts share the host's types.
 */
public class FlatClassLoader extends ClassLoader implements IClassLoader {
    private final Map<String, ScriptFileObject> _classes;

    /**
     * Copies the map, which the caller clears afterwards.
     */
    public FlatClassLoader(final Map<String, ScriptFileObject> classes) {
        super(FlatClassLoader.class.getClassLoader());
        this._classes = new HashMap<>(classes);
    }

    /**
     * A class that linking has already loaded is returned as it is, not defined again.
     */
    @Override
    public synchronized Class<?> findClass(final String name) throws ClassNotFoundException {
        final Class<?> loaded = this.findLoadedClass(name);
        if (loaded != null) {
            return loaded;
        }

        final ScriptFileObject sfo = this._classes.get(name);
        if (sfo == null) {
            throw new ClassNotFoundException(name);
        }

        final byte[] compiled = sfo.getCompiled();
        return this.defineClass(name, compiled, 0, compiled.length);
    }
}
