/*
 * A demo unloadable script that refers to Greeter and is referred to by it, so both fall into one
 * chain sharing a class loader.
 */
package demo;

import eu.fenlelia.simplejse.type.UnloadableScript;

public class Counter implements UnloadableScript {
    public String getName() { return "Counter"; }

    public void onLoad() { System.out.println("Counter loaded: " + Greeter.greet("counter")); }

    public void onUnload() { System.out.println("Counter unloaded"); }

    public void onShutdown() { System.out.println("Counter shut down"); }

    /**
     * Names the class of the loader that defined Counter; Greeter's onLoad prints it.
     */
    static String describe() { return "counter of " + Counter.class.getClassLoader().getClass().getSimpleName(); }
}
