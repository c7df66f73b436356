package eu.fenlelia.simplejse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.SimpleJavaFileObject;

/**
 * One script source file under the script root, which also keeps the bytes of the class compiled
 * from it: whatever is written to {@link #openOutputStream()} is returned by {@link #getCompiled()}.
 */
public class ScriptFileObject extends SimpleJavaFileObject {
    private final Path _root;
    private final Path _relativePath;
    private final Charset _encoding;
    private double _initPriority;
    private byte[] _compiled;

    public ScriptFileObject(final Path root, final Path relativePath, final Charset encoding) {
        super(root.resolve(relativePath).toUri(), Kind.SOURCE);
        this._root = root;
        this._relativePath = relativePath;
        this._encoding = encoding;
    }

    /**
     * A file object for a class enclosed in the source of the given one.
     */
    ScriptFileObject(final ScriptFileObject source) {
        this(source._root, source._relativePath, source._encoding);
    }

    public Path getRelativePath() {
        return this._relativePath;
    }

    /**
     * The script root resolved against the relative path, relative when the root is.
     */
    public Path getFullPath() {
        return this._root.resolve(this._relativePath);
    }

    @Override
    public CharSequence getCharContent(final boolean ignoreEncodingErrors) throws IOException {
        return new String(Files.readAllBytes(this.getFullPath()), this._encoding);
    }

    @Override
    public OutputStream openOutputStream() {
        return new ByteArrayOutputStream() {
            @Override
            public void close() {
                ScriptFileObject.this._compiled = this.toByteArray();
            }
        };
    }

    /**
     * The class bytes last written, or null before any.
     */
    public byte[] getCompiled() {
        return this._compiled;
    }

    public double getInitPriority() {
        return this._initPriority;
    }

    public void setInitPriority(final double initPriority) {
        this._initPriority = initPriority;
    }
}
