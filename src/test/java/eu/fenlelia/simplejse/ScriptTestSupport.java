package eu.fenlelia.simplejse;

import eu.fenlelia.simplejse.config.JCSCConfig;
import eu.fenlelia.simplejse.init.IScriptInitializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes scripts into a temporary script root; scripts record what happens to them in EVENTS,
 * which they reach through the test class path.
 */
public abstract class ScriptTestSupport {
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    @TempDir
    protected Path _dir;
    protected Path _root;

    @BeforeEach
    void resetScriptRoot() throws IOException {
        EVENTS.clear();
        this._root = Files.createDirectories(this._dir.resolve("in/scripts"));
    }

    public static void event(final String event) {
        EVENTS.add(event);
    }

    protected JCSCConfig config(final IScriptInitializer initializer) {
        return new JCSCConfig(this._root, this._dir.resolve("scripts.cache"), initializer);
    }

    /**
     * Writes pkg/Name.java with the given body after "package pkg;" and the usual imports.
     */
    protected Path script(final String fqcn, final String body) {
        final int dot = fqcn.lastIndexOf('.');
        final Path file = this._root.resolve(fqcn.replace('.', '/') + ".java");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, (dot < 0 ? "" : "package " + fqcn.substring(0, dot) + ";\n")
                    + "import eu.fenlelia.simplejse.type.*;\nimport eu.fenlelia.simplejse.init.*;\n"
                    + "import static eu.fenlelia.simplejse.ScriptTestSupport.event;\n" + body);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * A BasicScript recording "Name.onLoad" and then running the given code in onLoad.
     */
    protected Path basicScript(final String fqcn, final String annotations, final String onLoad) {
        final String name = fqcn.substring(fqcn.lastIndexOf('.') + 1);
        return this.script(fqcn, annotations + " public class " + name + " implements BasicScript {\n"
                + " public String getName() { return \"" + name + "\"; }\n"
                + " public void onLoad() { event(\"" + name + ".onLoad\"); " + onLoad + " }\n}\n");
    }

    /**
     * A ReloadableScript recording each callback as "Name.callback", running the given code in
     * onLoad; onStateSave returns the name's bytes and onReload records what it gets.
     */
    protected Path reloadableScript(final String fqcn, final String onLoad) {
        final String name = fqcn.substring(fqcn.lastIndexOf('.') + 1);
        return this.script(fqcn, "public class " + name + " implements ReloadableScript {\n"
                + " public String getName() { return \"" + name + "\"; }\n"
                + " public void onLoad() { event(\"" + name + ".onLoad\"); " + onLoad + " }\n"
                + " public void onUnload() { event(\"" + name + ".onUnload\"); }\n"
                + " public void onFirstLoad() { event(\"" + name + ".onFirstLoad\"); }\n"
                + " public void onReload(byte[] s) { event(\"" + name + ".onReload \" + new String(s)); }\n"
                + " public byte[] onStateSave() { return \"" + name + "\".getBytes(); }\n}\n");
    }
}
