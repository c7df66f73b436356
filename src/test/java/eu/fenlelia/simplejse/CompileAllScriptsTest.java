/*
 * Tests compileAllScripts end to end. The support class writes scripts under the script root, and
 * load order is read from EVENTS. The cases cover chains found through method-body references,
 * priority order inside a chain, the classes the initializer skips, and how compile errors and
 * throwing onLoad methods are handled with and without REQUIRE_WORKING_SCRIPTS. They also cover an
 * error in a source on the host class path, and the root reported by InvalidScriptRootException.
 */
package eu.fenlelia.simplejse;

import static org.junit.jupiter.api.Assertions.*;

import eu.fenlelia.simplejse.config.JCSCConfig;
import eu.fenlelia.simplejse.config.JCSCConfigFlag;
import eu.fenlelia.simplejse.exception.DependencyResolutionException;
import eu.fenlelia.simplejse.exception.InvalidScriptRootException;
import eu.fenlelia.simplejse.init.BasicScriptInitializer;
import eu.fenlelia.simplejse.reporting.JavacReportingHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.junit.jupiter.api.Test;

class CompileAllScriptsTest extends ScriptTestSupport {

    @Test
    void chainLinkedInMethodBodyLoadsTogetherInPriorityOrder() throws Exception {
        // First reaches Helper, and Second reaches First, only inside onLoad bodies, so all three
        // share one chain. Second's priority -1.5 sorts before First's 2.
        basicScript("a.First", "@InitializationPriority(2)", "event(b.Helper.tag());");
        basicScript("b.Second", "@InitializationPriority(-1.5)",
                "event(String.valueOf(getClass().getClassLoader() == a.First.class.getClassLoader()));");
        // Helper is no script, so it records no event, but it must still be defined in the chain
        // for First to link.
        script("b.Helper", "public class Helper { public static String tag() { return \"x\"; } }");
        new JavaClassScriptCache(config(new BasicScriptInitializer())).compileAllScripts();
        // Second loads first and prints true, showing both classes came from one loader; then
        // First loads and prints Helper's tag.
        assertEquals(List.of("Second.onLoad", "true", "First.onLoad", "x"), EVENTS);
    }

    @Test
    void chainOfManyClassesWithMixedPrioritiesLoads() throws Exception {
        for (int i = 0; i < 40; i++) {
            // Each S_i names S_(i+1) modulo 40, so S39 names S0 and the references close into one
            // ring of 40 scripts whose priorities cycle 0, 1, 2.
            basicScript("m.S" + i, "@InitializationPriority(" + (i % 3) + ")", "m.S" + (i + 1) % 40 + ".class.getName();");
        }
        new JavaClassScriptCache(config(new BasicScriptInitializer())).compileAllScripts();
        assertEquals(40, EVENTS.size());
        for (int i = 1; i < 40; i++) {
            // Stripping non-digits from an event such as "S17.onLoad" gives 17, and 17 % 3 = 2 is
            // its priority. Priorities must never fall from one event to the next.
            assertTrue(Integer.parseInt(EVENTS.get(i - 1).replaceAll("\\D", "")) % 3
                    <= Integer.parseInt(EVENTS.get(i).replaceAll("\\D", "")) % 3, EVENTS.toString());
        }
    }

    @Test
    void initializerSkipsWhatIsNoScript() throws Exception {
        // Only Plain is loadable. A disabled script, an abstract class, an enum, a nested class, a
        // class without a public constructor, a class that is not a script and a package-info are
        // each skipped without failing the run.
        basicScript("k.Plain", "", "");
        basicScript("k.Disabled", "@DisabledScript", "");
        script("k.Abstract", "public abstract class Abstract implements BasicScript {"
                + " public String getName() { return null; } public void onLoad() { event(\"Abstract\"); } }");
        script("k.Kind", "public enum Kind implements BasicScript { ONE;"
                + " public String getName() { return null; } public void onLoad() { event(\"Kind\"); } }");
        script("k.Outer", "public class Outer { public static class Inner implements BasicScript {"
                + " public String getName() { return null; } public void onLoad() { event(\"Inner\"); } } }");
        script("k.Hidden", "public class Hidden implements BasicScript { Hidden() {}"
                + " public String getName() { return null; } public void onLoad() { event(\"Hidden\"); } }");
        script("k.Other", "public class Other implements Runnable { public void run() { event(\"Other\"); } }");
        Files.writeString(this._root.resolve("k/package-info.java"), "package k;");
        new JavaClassScriptCache(config(new BasicScriptInitializer())).compileAllScripts();
        assertEquals(List.of("Plain.onLoad"), EVENTS);
    }

    @Test
    void faultyScriptsAreLeftOutUnlessWorkingScriptsAreRequired() throws Exception {
        basicScript("f.Good", "", "");
        // BadSignature breaks a member signature, BadBody an expression in a method, and Throwing
        // compiles but throws from onLoad.
        basicScript("f.BadSignature", "", "} public Missing field; {");
        basicScript("f.BadBody", "", "undefined();");
        basicScript("f.Throwing", "", "throw new IllegalStateException(\"boom\");");
        final JCSCConfig config = config(new BasicScriptInitializer());
        final List<String> reported = new ArrayList<>();
        config.setCompilerReportingHandler(new JavacReportingHandler() {
            public void report(final Diagnostic<? extends JavaFileObject> diagnostic) {
                reported.add(diagnostic.getSource().getName() + ": " + diagnostic.getMessage(null));
            }
            public void onCustomDiagnostic(final String text) {}
            public void onSanityDiagnostic(final String text) {}
            public void onStart() {}
            public void onEnd(final Map<Collection<Path>, Collection<String>> compilationErrors) {
                reported.add("end " + compilationErrors);
            }
        });
        final Map<Class<?>, RuntimeException> failures = new HashMap<>();
        final JavaClassScriptCache cache = new JavaClassScriptCache(config);
        cache.compileAllScripts(failures);

        // Throwing records its event before throwing, and its exception goes into the failures map
        // keyed by its class instead of stopping Good.
        assertTrue(EVENTS.containsAll(List.of("Good.onLoad", "Throwing.onLoad")), EVENTS.toString());
        assertEquals(2, EVENTS.size());
        assertEquals("boom", failures.values().iterator().next().getMessage());
        assertEquals("f.Throwing", failures.keySet().iterator().next().getName());
        // The first diagnostic names BadBody's missing method. The end summary maps BadBody's path
        // to its class name and omits BadSignature, with backslashes turned into slashes so paths
        // compare alike on every platform.
        assertTrue(reported.get(0).contains("BadBody.java: cannot find symbol"), reported.toString());
        assertEquals("end {[f/BadBody.java]=[f.BadBody]}", reported.get(reported.size() - 1)
                .replace('\\', '/'));
        // Neither faulty script is kept among the compiled ones.
        assertTrue(cache.getCompiledScripts().keySet().stream().noneMatch(n -> n.startsWith("f.Bad")));

        EVENTS.clear();
        config.getFlags().add(JCSCConfigFlag.REQUIRE_WORKING_SCRIPTS);
        // With the flag, the same faulty sources fail resolution before any script loads, so
        // EVENTS stays empty.
        assertThrows(DependencyResolutionException.class, () -> new JavaClassScriptCache(config).compileAllScripts());
        assertEquals(List.of(), EVENTS);
    }

    @Test
    void errorInASourceOnTheHostClassPathFailsResolution() throws Exception {
        // User refers to lib.Helper, a source with a missing semicolon placed on the host class
        // path by appending its folder to java.class.path. Resolution must fail, and it must do so
        // within 20 seconds.
        basicScript("h.User", "", "lib.Helper.class.getName();");
        Files.createDirectories(this._dir.resolve("cp/lib"));
        Files.writeString(this._dir.resolve("cp/lib/Helper.java"), "package lib;\npublic class Helper { int x = 1 }\n");
        final String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", classPath + File.pathSeparator + this._dir.resolve("cp"));
        try {
            final JavaClassScriptCache cache = new JavaClassScriptCache(config(new BasicScriptInitializer()));
            assertTimeoutPreemptively(Duration.ofSeconds(20), () ->
                    assertThrows(DependencyResolutionException.class, cache::compileAllScripts));
        } finally {
            // Restored even on failure, so later tests see the original class path.
            System.setProperty("java.class.path", classPath);
        }
    }

    @Test
    void wrongScriptRootNamesTheExpectedOne() throws Exception {
        // Bar in package com.foo needs the root two package levels above its file. A root one
        // level too deep, and the test directory itself, both report the real root as the expected
        // one. The cache file is null, which the config allows.
        basicScript("com.foo.Bar", "", "");
        final Path below = this._root.resolve("com");
        InvalidScriptRootException e = assertThrows(InvalidScriptRootException.class, () ->
                new JavaClassScriptCache(new JCSCConfig(below, null, new BasicScriptInitializer())).compileAllScripts());
        assertEquals(this._root, e.getExpectedScriptRoot());

        e = assertThrows(InvalidScriptRootException.class, () ->
                new JavaClassScriptCache(new JCSCConfig(this._dir, null, new BasicScriptInitializer()))
                        .compileAllScripts());
        assertEquals(this._root, e.getExpectedScriptRoot());
    }
}
