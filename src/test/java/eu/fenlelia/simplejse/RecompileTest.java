/*
 * Exercises compileSingleScript, which recompiles one script, and unloadScript on
 * UnloadableScriptInitializer and ReloadableScriptInitializer. A recompile must unload and reload
 * every script in the old and new dependency chains of the target and leave other scripts alone.
 * It must also reject unknown, deleted or uncompilable sources. Unloading forgets the script, and
 * the overload with a map collects exceptions thrown by onUnload. A reloadable script gets the
 * bytes from its old onStateSave in the new instance's onReload.
 */
package eu.fenlelia.simplejse;

import static org.junit.jupiter.api.Assertions.*;

import eu.fenlelia.simplejse.exception.DependencyResolutionException;
import eu.fenlelia.simplejse.init.ReloadableScriptInitializer;
import eu.fenlelia.simplejse.init.UnloadableScriptInitializer;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecompileTest extends ScriptTestSupport {

    @Test
    void recompilingOneScriptSwapsItsOldAndNewChainsOnly() throws Exception {
        // The class literal makes r.B a dependency of r.A, so both land in one chain sharing a
        // class loader (checked below). C and D stand alone.
        reloadableScript("r.A", "r.B.class.getName();");
        reloadableScript("r.B", "");
        reloadableScript("r.C", "");
        reloadableScript("r.D", "");
        final UnloadableScriptInitializer init = new UnloadableScriptInitializer();
        final JavaClassScriptCache cache = new JavaClassScriptCache(config(init));
        cache.compileAllScripts();
        final Class<?> oldA = init.getManagedScript("r.A"), oldD = init.getManagedScript("r.D");
        assertSame(oldA.getClassLoader(), init.getManagedScript("r.B").getClassLoader());

        EVENTS.clear();
        // A now depends on C instead of B, so the old chain is {A, B} and the new one is {A, C}.
        reloadableScript("r.A", "r.C.class.getName();");
        cache.compileSingleScript("r.A");
        for (final String name : List.of("A", "B", "C")) {
            // indexOf gives -1 for a missing event: the first check catches a missing unload, and
            // a missing load makes the second check fail.
            final int unload = EVENTS.indexOf(name + ".onUnload");
            assertTrue(unload >= 0 && unload < EVENTS.indexOf(name + ".onLoad"), EVENTS.toString());
        }
        // Six events means exactly three unloads and three loads, so any callback on D would break
        // the count.
        assertEquals(6, EVENTS.size());
        // D belongs to neither chain, so the same Class object stays managed.
        assertSame(oldD, init.getManagedScript("r.D"));
        assertNotSame(oldA, init.getManagedScript("r.A"));
        assertSame(init.getManagedScript("r.A").getClassLoader(), init.getManagedScript("r.C").getClassLoader());
    }

    @Test
    void recompilingRejectsUnknownVanishedAndFaultyScripts() throws Exception {
        reloadableScript("r.A", "");
        // The path is kept so the source can be deleted after its class has been compiled.
        final java.nio.file.Path gone = reloadableScript("r.Gone", "");
        final JavaClassScriptCache cache = new JavaClassScriptCache(config(new UnloadableScriptInitializer()));
        cache.compileAllScripts();

        assertEquals("No such script: r.X", assertThrows(IllegalArgumentException.class,
                () -> cache.compileSingleScript("r.X")).getMessage());
        // The class r.Gone is still managed but its source is gone; recompiling is refused and
        // points the caller to unload.
        Files.delete(gone);
        assertEquals("Please use the 'unload' operation instead", assertThrows(IllegalArgumentException.class,
                () -> cache.compileSingleScript("r.Gone")).getMessage());
        // The body closes onLoad early and declares a field of the unknown type Missing. The
        // trailing "{" opens an initializer that the template's closing brace ends, so only the
        // unknown type fails to compile.
        reloadableScript("r.A", "} public Missing field; {");
        assertThrows(DependencyResolutionException.class, () -> cache.compileSingleScript("r.A"));
    }

    @Test
    void unloadingForgetsTheScriptAndCollectsFailures() throws Exception {
        reloadableScript("u.Kept", "");
        // Failing's onUnload always throws IllegalStateException("no").
        script("u.Failing", "public class Failing implements UnloadableScript {"
                + " public String getName() { return null; } public void onLoad() {}"
                + " public void onUnload() { throw new IllegalStateException(\"no\"); } }");
        final UnloadableScriptInitializer init = new UnloadableScriptInitializer();
        new JavaClassScriptCache(config(init)).compileAllScripts();

        // After unloading, the script is no longer managed, and a second unload of the same name
        // is rejected.
        init.unloadScript("u.Kept");
        assertTrue(EVENTS.contains("Kept.onUnload"));
        assertNull(init.getManagedScript("u.Kept"));
        assertThrows(IllegalArgumentException.class, () -> init.unloadScript("u.Kept"));

        final Map<Class<?>, RuntimeException> failures = new HashMap<>();
        // The overload with a map does not throw here; the onUnload exception is stored under the
        // script class instead.
        init.unloadScript("u.Failing", failures);
        // Only one entry is expected: key u.Failing, message "no". The script is forgotten even
        // though its onUnload failed.
        assertEquals("u.Failing=no", failures.keySet().iterator().next().getName() + "="
                + failures.values().iterator().next().getMessage());
        assertNull(init.getManagedScript("u.Failing"));
    }

    @Test
    void reloadingHandsTheSavedStateToTheNewInstance() throws Exception {
        reloadableScript("s.State", "");
        final JavaClassScriptCache cache = new JavaClassScriptCache(config(new ReloadableScriptInitializer()));
        cache.compileAllScripts();
        // The first compile calls onFirstLoad and then onLoad.
        assertEquals(List.of("State.onFirstLoad", "State.onLoad"), EVENTS);

        EVENTS.clear();
        cache.compileSingleScript("s.State");
        // onStateSave returns the name's bytes, so onReload records "State" before the new
        // instance's onLoad runs.
        assertEquals(List.of("State.onUnload", "State.onReload State", "State.onLoad"), EVENTS);
    }
}
