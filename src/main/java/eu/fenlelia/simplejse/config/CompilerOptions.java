package eu.fenlelia.simplejse.config;

import java.util.List;

/**
 * The options handed to the compiler: one list for the annotation processing pass, one for the
 * compile pass.
 */
public final class CompilerOptions {
    private final List<String> _processorOptions;
    private final List<String> _compilerOptions;

    public CompilerOptions(final List<String> processorOptions, final List<String> compilerOptions) {
        this._processorOptions = processorOptions;
        this._compilerOptions = compilerOptions;
    }

    public List<String> getProcessorOptions() {
        return this._processorOptions;
    }

    public List<String> getCompilerOptions() {
        return this._compilerOptions;
    }
}
