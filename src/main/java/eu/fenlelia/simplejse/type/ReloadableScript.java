/*
 * Unloadable script with a byte-array reload callback and a state-save callback returning bytes.
 */
package eu.fenlelia.simplejse.type;

public interface ReloadableScript extends UnloadableScript {
    void onFirstLoad() throws RuntimeException;
    
    void onReload(byte[] state) throws RuntimeException;
    
    byte[] onStateSave() throws RuntimeException;
}
