/*
 * Covers the three reporting paths: DiagnosticLogFile as both the annotation-processing and
 * compiler handler, a custom supplier of compiler output writers, and loggers installed through
 * JavaClassScriptCache.installLoggers. The log file tests pin the exact line layout, including
 * mixed "\r\n" and "\n" endings. They also pin the text written when a compile that requires
 * working scripts fails.
 */
package eu.fenlelia.simplejse;

import static org.junit.jupiter.api.Assertions.*;

import eu.fenlelia.simplejse.config.JCSCConfig;
import eu.fenlelia.simplejse.config.JCSCConfigFlag;
import eu.fenlelia.simplejse.exception.DependencyResolutionException;
import eu.fenlelia.simplejse.init.BasicScriptInitializer;
import eu.fenlelia.simplejse.init.SimpleAbstractScriptInitializer;
import eu.fenlelia.simplejse.logging.GenericLogger;
import eu.fenlelia.simplejse.logging.LazyWriterWrapper;
import eu.fenlelia.simplejse.reporting.DiagnosticLogFile;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportingTest extends ScriptTestSupport {

    @Test
    void diagnosticLogFileHoldsEachDiagnosticWithItsCodeLine() throws Exception {
        basicScript("d.Good", "", "");
        // The tab before the call shows how the caret line keeps tabs from the source line.
        final Path bad = basicScript("d.Bad", "", "\tundefined(1);");
        final Path logFile = this._dir.resolve("compile.log");
        final DiagnosticLogFile log = new DiagnosticLogFile(logFile);
        final JCSCConfig config = config(new BasicScriptInitializer());
        config.setAptReportingHandler(log);
        config.setCompilerReportingHandler(log);
        final String expected = bad.toAbsolutePath() + ":7: error: cannot find symbol\r\n"
                + " public void onLoad() { event(\"Bad.onLoad\"); \tundefined(1); }\r\n"
                + " ".repeat(45) + "\t^^^^^^^^^\n  symbol:   method undefined(int)\n  location: class d.Bad\r\n";
        // Both runs must leave the same single copy, so each compile replaces the file instead of
        // appending.
        for (int run = 0; run < 2; run++) {
            new JavaClassScriptCache(config).compileAllScripts();
            assertEquals(expected, Files.readString(logFile));
        }

        basicScript("d.Bad", "", "} Missing field; {");
        // With REQUIRE_WORKING_SCRIPTS, the failure throws, and the log ends with the termination
        // line after the diagnostics.
        config.getFlags().add(JCSCConfigFlag.REQUIRE_WORKING_SCRIPTS);
        assertThrows(DependencyResolutionException.class, () -> new JavaClassScriptCache(config).compileAllScripts());
        final String failed = Files.readString(logFile);
        assertTrue(failed.startsWith(bad.toAbsolutePath() + ":7: error: cannot find symbol\r\n"), failed);
        assertTrue(failed.endsWith("\r\nAbnormal process termination\r\n"), failed);

        basicScript("d.Bad", "", "int x = 1\n");
        assertThrows(DependencyResolutionException.class, () -> new JavaClassScriptCache(config).compileAllScripts());
        final String atLineEnd = Files.readString(logFile);
        assertTrue(atLineEnd.startsWith(bad.toAbsolutePath() + ":7: error: ';' expected\r\n"
                + " public void onLoad() { event(\"Bad.onLoad\"); int x = 1\r\n"), atLineEnd);

        // The handler is driven by hand: after this start, sanity diagnostic and empty end, the
        // file holds only the "[SANITY]" line.
        log.onStart();
        log.onSanityDiagnostic("odd");
        log.onEnd(List.of());
        assertEquals("[SANITY] odd\r\n", Files.readString(logFile));
    }

    @Test
    void compilerOutputGoesToTheConfiguredWriters() throws Exception {
        basicScript("o.Bad", "", "undefined();");
        final List<StringWriter> writers = new ArrayList<>();
        final JCSCConfig config = config(new BasicScriptInitializer());
        config.getFlags().add(JCSCConfigFlag.PREFER_ECJ);
        // Each writer handed out appends "[closed]" when closed, so the test can see that the
        // cache closed it.
        config.setCustomCompilerOutputWriterSupplier(clear -> {
            final StringWriter writer = new StringWriter() {
                @Override
                public void close() {
                    this.append("[closed]");
                }
            };
            writers.add(writer);
            return writer;
        });
        new JavaClassScriptCache(config).compileAllScripts();
        // Under ECJ two writers are requested. The first is closed with nothing written, and the
        // second receives ECJ's error text before it is closed.
        assertEquals(2, writers.size());
        assertEquals("[closed]", writers.get(0).toString());
        final String compileOutput = writers.get(1).toString();
        assertTrue(compileOutput.contains("The method undefined() is undefined") && compileOutput.endsWith("[closed]"),
                compileOutput);
    }

    @Test
    void installedLoggersReceiveTheLogLines() throws Exception {
        basicScript("l.Script", "", "new Runnable() { public void run() {} }.run();");
        final List<String> lines = new ArrayList<>();
        final List<Class<?>> installedOn = new ArrayList<>();
        // The factory is called once per class that logs, in the order asserted below.
        JavaClassScriptCache.installLoggers(cls -> {
            installedOn.add(cls);
            return new GenericLogger() {
                public boolean isDebugEnabled() { return true; }
                public boolean isTraceEnabled() { return true; }
                public void debug(final Object message, final Throwable e) { lines.add(String.valueOf(message)); }
                public void error(final Object message, final Throwable e) { lines.add(String.valueOf(message)); }
                public void fatal(final Object message, final Throwable e) { lines.add(String.valueOf(message)); }
                public void info(final Object message, final Throwable e) { lines.add(String.valueOf(message)); }
                public void trace(final Object message, final Throwable e) { lines.add(String.valueOf(message)); }
                public void warn(final Object message, final Throwable e) { lines.add(String.valueOf(message)); }
            };
        });
        try {
            assertEquals(List.of(JavaClassScriptCache.class, SimpleAbstractScriptInitializer.class,
                    LazyWriterWrapper.class), installedOn);
            assertNotSame(GenericLogger.DISCARDING_LOGGER, LazyWriterWrapper.LOG);
            final JavaClassScriptCache cache = new JavaClassScriptCache(config(new BasicScriptInitializer()));
            cache.compileAllScripts();
            cache.writeToCache();
        } finally {
            // Restoring the discarding logger in finally keeps later tests in the same JVM from
            // writing into this list.
            JavaClassScriptCache.installLoggers(cls -> GenericLogger.DISCARDING_LOGGER);
        }
        // Matches one or more "number unit" pairs joined by ", ", such as "1 second, 250
        // milliseconds".
        final String time = "\\d+ [a-z]+(, \\d+ [a-z]+)*";
        assertTrue(lines.stream().anyMatch(l -> l.matches("Indexed 1 script source files in " + time + "\\.")), lines.toString());
        // The anonymous Runnable counts as the one inner class.
        assertTrue(lines.stream().anyMatch(l -> l.matches("Compiled 1 top-level and 1 inner script classes in " + time + "\\.")));
        assertTrue(lines.stream().anyMatch(l -> l.matches(
                "\\[VFS\\] scripts.cache -> 2 compiled script classes, [\\d.,]+ [a-z]+ written in " + time + "\\.")));
        // The anonymous inner class is skipped by BasicScriptInitializer's simplified path, and
        // that logs this line.
        assertTrue(lines.contains("Not applicable for simplified initialization: l.Script$1"));
    }
}
