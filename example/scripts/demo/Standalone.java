/*
 * A demo basic script that refers to no other script, so it loads alone.
 */
package demo;

import eu.fenlelia.simplejse.type.BasicScript;

public class Standalone implements BasicScript {
    public String getName() { return "Standalone"; }

    /**
     * The anonymous Runnable compiles to its own enclosed class file, kept beside Standalone's.
     */
    public void onLoad() { Runnable r = new Runnable() { public void run() { System.out.println("Standalone loaded"); } }; r.run(); }
}
