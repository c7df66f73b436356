/*
 * Minimal script contract: a name and a load callback.
 */
package eu.fenlelia.simplejse.type;

public interface BasicScript {
    String getName();
    
    void onLoad() throws RuntimeException;
}
