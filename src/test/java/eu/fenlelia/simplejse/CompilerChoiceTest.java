/*
 * Checks which compiler JavaClassScriptCache picks from the config flags. It also checks that a
 * chain of scripts compiled by ECJ loads and runs in the expected order. The JDK compiler is the
 * default, and IGNORE_ECJ keeps it even when PREFER_ECJ is also set.
 */
package eu.fenlelia.simplejse;

import static org.junit.jupiter.api.Assertions.*;

import eu.fenlelia.simplejse.config.JCSCConfig;
import eu.fenlelia.simplejse.config.JCSCConfigFlag;
import eu.fenlelia.simplejse.init.BasicScriptInitializer;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompilerChoiceTest extends ScriptTestSupport {

    @Test
    void preferredEcjCompilesAndLoadsAChain() throws Exception {
        // A's onLoad reaches a static nested class of e.B through an anonymous Runnable, so the
        // compile needs an inner class, a nested class and a cross-script reference.
        basicScript("e.A", "@InitializationPriority(1)",
                "new Runnable() { public void run() { event(e.B.Nested.tag()); } }.run();");
        // B is written by hand so it can hold a static nested class; its getName returns null.
        script("e.B", "public class B implements BasicScript {"
                + " public static class Nested { public static String tag() { return \"nested\"; } }"
                + " public String getName() { return null; } public void onLoad() { event(\"B.onLoad\"); } }");
        final JCSCConfig config = config(new BasicScriptInitializer());
        config.getFlags().add(JCSCConfigFlag.PREFER_ECJ);
        final JavaClassScriptCache cache = new JavaClassScriptCache(config);
        assertEquals(SupportedCompilerType.ECJ, cache.getCompilerType());
        cache.compileAllScripts();
        // B's onLoad is expected before A's, and A's onLoad records its own event before the
        // Runnable adds "nested".
        assertEquals(List.of("B.onLoad", "A.onLoad", "nested"), EVENTS);
    }

    @Test
    void jdkCompilerIsTheDefaultAndIgnoringEcjKeepsIt() {
        final JCSCConfig config = config(new BasicScriptInitializer());
        assertEquals(SupportedCompilerType.JDK, new JavaClassScriptCache(config).getCompilerType());
        // Both flags are set together, and JDK is still expected, so IGNORE_ECJ takes precedence
        // over PREFER_ECJ.
        config.getFlags().addAll(List.of(JCSCConfigFlag.IGNORE_ECJ, JCSCConfigFlag.PREFER_ECJ));
        assertEquals(SupportedCompilerType.JDK, new JavaClassScriptCache(config).getCompilerType());
    }
}
