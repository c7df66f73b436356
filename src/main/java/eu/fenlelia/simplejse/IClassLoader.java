package eu.fenlelia.simplejse;

/**
 * A class loader for one dependency chain of script classes.
 */
public interface IClassLoader {
    Class<?> findClass(String name) throws ClassNotFoundException;
}
