/*
 * Adds an unload callback to BasicScript; shutdown defaults to doing nothing.
 */
package eu.fenlelia.simplejse.type;

public interface UnloadableScript extends BasicScript {
    void onUnload() throws RuntimeException;
    
    default void onShutdown() throws RuntimeException {
        // NOP
    }
}
