/*
 * Tests the cache file round trip. Scripts are compiled and written, then restored into fresh
 * JavaClassScriptCache instances, and the results are checked through the EVENTS list that the
 * test scripts append to. The cases cover chain order after restore under both the stale check and
 * deflated storage, the rejection of stale caches, the preconditions of restoreFromCache and
 * IMMUTABLE_CACHE, and literal, case-insensitive search.
 */
package eu.fenlelia.simplejse;

import static org.junit.jupiter.api.Assertions.*;

import eu.fenlelia.simplejse.config.JCSCConfig;
import eu.fenlelia.simplejse.config.JCSCConfigFlag;
import eu.fenlelia.simplejse.exception.StaleScriptCacheException;
import eu.fenlelia.simplejse.init.BasicScriptInitializer;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CacheFileTest extends ScriptTestSupport {

    /**
     * Compiling already runs each script's onLoad, so EVENTS is cleared last; the caller then sees
     * only what a later restore records.
     */
    private JCSCConfig compileAndWrite(final JCSCConfigFlag... flags) throws Exception {
        final JCSCConfig config = config(new BasicScriptInitializer());
        config.getFlags().addAll(List.of(flags));
        final JavaClassScriptCache cache = new JavaClassScriptCache(config);
        cache.compileAllScripts();
        cache.writeToCache();
        EVENTS.clear();
        return config;
    }

    @Test
    void restoredChainsLinkAndKeepTheirOrder() throws Exception {
        // A reaches B's nested class only inside an anonymous Runnable. The dependency must
        // therefore be found in a method body, and both enclosed classes must be restored for A to
        // link.
        basicScript("c.A", "@InitializationPriority(2)",
                "new Runnable() { public void run() { event(c.B.Nested.tag()); } }.run();");
        script("c.B", "@InitializationPriority(1) public class B implements BasicScript {"
                + " public static class Nested { public static String tag() { return \"nested\"; } }"
                + " public String getName() { return null; } public void onLoad() { event(\"B.onLoad\"); } }");
        // Alone references no script and forms its own chain with priority 3.
        basicScript("c.Alone", "@InitializationPriority(3)", "");
        for (final JCSCConfigFlag flag : List.of(JCSCConfigFlag.DO_NOT_LOAD_STALE_CACHE, JCSCConfigFlag.DEFLATE_CACHE)) {
            final JCSCConfig config = compileAndWrite(flag);
            new JavaClassScriptCache(config).restoreFromCache();
            // Only the order inside the A and B chain is fixed: B (priority 1), then A (2), then
            // A's Runnable printing "nested". Alone's event may fall anywhere, so the window
            // starts at B.onLoad.
            assertEquals(List.of("B.onLoad", "A.onLoad", "nested"), EVENTS.subList(EVENTS.indexOf("B.onLoad"),
                    EVENTS.indexOf("B.onLoad") + 3), flag.toString());
            // Three chain events plus Alone's make 4 for each flag, because compileAndWrite clears
            // the previous round's events.
            assertEquals(4, EVENTS.size());
        }
    }

    @Test
    void staleCacheIsRejected() throws Exception {
        basicScript("s.A", "", "");
        final Path b = basicScript("s.B", "", "");
        final JCSCConfig config = compileAndWrite(JCSCConfigFlag.DO_NOT_LOAD_STALE_CACHE);
        // With DO_NOT_LOAD_STALE_CACHE, writeToCache creates the build context file .scripts.cache
        // in the test directory.
        assertTrue(Files.exists(this._dir.resolve(".scripts.cache")));
        new JavaClassScriptCache(config).restoreFromCache();
        assertEquals(2, EVENTS.size());

        final Path added = basicScript("s.C", "", "");
        // The added file's time is the epoch, older than the cache, yet the restore is still
        // rejected; a new script counts as a change whatever its time.
        Files.setLastModifiedTime(added, FileTime.fromMillis(0));
        assertThrows(StaleScriptCacheException.class, () -> new JavaClassScriptCache(config).restoreFromCache());
        Files.delete(added);
        Files.delete(b);
        // With C gone again but cached B removed, the script set still differs from the cached
        // one, so the restore is rejected.
        assertThrows(StaleScriptCacheException.class, () -> new JavaClassScriptCache(config).restoreFromCache());

        final JCSCConfig touched = compileAndWrite(JCSCConfigFlag.DO_NOT_LOAD_STALE_CACHE);
        // A cache of A alone, whose source time is then moved 10 000 ms past the cache file's, so
        // A looks edited after the write.
        Files.setLastModifiedTime(this._root.resolve("s/A.java"), FileTime.fromMillis(
                Files.getLastModifiedTime(touched.getCacheFile()).toMillis() + 10_000));
        assertThrows(StaleScriptCacheException.class, () -> new JavaClassScriptCache(touched).restoreFromCache());

        compileAndWrite(JCSCConfigFlag.DO_NOT_LOAD_STALE_CACHE);
        Files.delete(this._dir.resolve(".scripts.cache"));
        // A missing build context fails the restore rather than skipping the check.
        assertThrows(StaleScriptCacheException.class, () -> new JavaClassScriptCache(config).restoreFromCache());
        // Empty, because compileAndWrite cleared EVENTS and the rejected restore loaded nothing.
        assertEquals(List.of(), EVENTS);
    }

    @Test
    void restoreNeedsAFileAndNoCompiledScripts() throws Exception {
        basicScript("e.A", "", "");
        final JCSCConfig config = config(new BasicScriptInitializer());
        final JavaClassScriptCache cache = new JavaClassScriptCache(config);
        // With nothing written yet, the restore fails on the absent file.
        assertThrows(NoSuchFileException.class, cache::restoreFromCache);
        cache.compileAllScripts();
        cache.writeToCache();
        // This instance already holds compiled scripts, so restoring into it is refused.
        assertThrows(IllegalStateException.class, cache::restoreFromCache);

        // Added to the live flag set, so the next cache sees it: every mutating call is refused,
        // but restoring still loads A.
        config.getFlags().add(JCSCConfigFlag.IMMUTABLE_CACHE);
        final JavaClassScriptCache immutable = new JavaClassScriptCache(config);
        assertThrows(IllegalStateException.class, immutable::compileAllScripts);
        assertThrows(IllegalStateException.class, () -> immutable.compileSingleScript("e.A"));
        assertThrows(IllegalStateException.class, immutable::writeToCache);
        assertThrows(IllegalStateException.class, immutable::purge);
        EVENTS.clear();
        immutable.restoreFromCache();
        assertEquals(List.of("A.onLoad"), EVENTS);
    }

    @Test
    void purgeForgetsAndSearchMatchesLiterally() throws Exception {
        basicScript("p.Alpha", "", "");
        basicScript("p.ALPHA2", "", "");
        basicScript("q.Beta", "", "");
        final JavaClassScriptCache cache = new JavaClassScriptCache(compileAndWrite());
        // Matching is by case-insensitive substring, so "alpha" finds both p scripts.
        assertEquals(Set.of("p.Alpha", "p.ALPHA2"), cache.findIndexedScripts("alpha", 5, 0));
        // Two scripts contain "p.", but with 1 as the second argument only one is returned.
        assertEquals(1, cache.findIndexedScripts("P.", 1, 0).size());
        // ".*" is matched literally, not as a pattern, so nothing matches.
        assertEquals(Set.of(), cache.findIndexedScripts(".*", 5, 0));
        // This instance has indexed the scripts but compiled none before its restore.
        assertEquals(Set.of(), cache.findCompiledScripts("alpha", 5, 0));

        cache.restoreFromCache();
        assertEquals(Set.of("q.Beta"), cache.findCompiledScripts("BETA", 5, 0));
        // purge forgets the compiled scripts, so search finds nothing and the same instance may
        // restore again, loading all three.
        cache.purge();
        assertEquals(Set.of(), cache.findCompiledScripts("beta", 5, 0));
        EVENTS.clear();
        cache.restoreFromCache();
        assertEquals(3, EVENTS.size());
    }
}
