/*
 * A demo reloadable script with initialisation priority 1. Its onLoad calls Counter.describe while
 * Counter's onLoad calls greet, so each references the other and the two are resolved into one
 * chain.
 */
package demo;

import eu.fenlelia.simplejse.init.InitializationPriority;
import eu.fenlelia.simplejse.type.ReloadableScript;

@InitializationPriority(1)
public class Greeter implements ReloadableScript {
    public String getName() { return "Greeter"; }

    public void onLoad() { System.out.println("Greeter loaded: " + Counter.describe()); }

    public void onFirstLoad() { System.out.println("Greeter first load"); }

    public void onReload(byte[] state) { System.out.println("Greeter reloaded"); }

    /**
     * Returns an empty array, so no state is saved.
     */
    public byte[] onStateSave() { return new byte[0]; }

    public void onUnload() { System.out.println("Greeter unloaded"); }

    /**
     * Public and static so Counter.onLoad can call it without an instance.
     */
    public static String greet(String who) { return "Hello, " + who; }
}
