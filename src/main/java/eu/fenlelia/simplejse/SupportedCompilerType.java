package eu.fenlelia.simplejse;

/**
 * The compilers that can process and compile scripts: the JDK's own, or ECJ when it is on the
 * class path.
 */
public enum SupportedCompilerType {
    JDK, ECJ
}
