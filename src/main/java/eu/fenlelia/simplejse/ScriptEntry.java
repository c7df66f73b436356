package eu.fenlelia.simplejse;

import java.util.Set;

/**
 * One script class: its file object and the dependency chain it shares with the other members of
 * that chain (null until resolved).
 */
final class ScriptEntry {
    private final ScriptFileObject _file;
    private Set<String> _dependencies;

    ScriptEntry(final ScriptFileObject file, final Set<String> dependencies) {
        this._file = file;
        this._dependencies = dependencies;
    }

    ScriptFileObject getFile() {
        return this._file;
    }

    Set<String> getDependencies() {
        return this._dependencies;
    }

    void setDependencies(final Set<String> dependencies) {
        this._dependencies = dependencies;
    }
}
