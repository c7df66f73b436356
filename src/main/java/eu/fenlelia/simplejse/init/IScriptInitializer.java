package eu.fenlelia.simplejse.init;

import eu.fenlelia.simplejse.exception.ScriptInitializationException;

/**
 * Describes a handler for any given compiled class. This allows configuring
 * the script manager to behave differently depending on what kind of script
 * has been compiled.<br>
 * <br>
 * For the sake of convenience, most implementations will inherit one of the
 * other implementations available in this package. Some may delegate the init to
 * one of the builtin types extracted from a given class object somehow.
 */
public interface IScriptInitializer {

	/**
	 * Initializes a given class in whatever form it has to be.
	 * If nothing can be done with the given class object (e.g.
	 * a basic type), nothing shall be done.
	 * 
	 * @param newlyCompiledClass
	 * 		The newly compiled and current version of a certain class.
	 * 
	 * @throws RuntimeException
	 * 		Throws Runtime Exceptions internally consumed to notify the special
	 * 		case.
	 * 
	 * @throws ScriptInitializationException
	 * 		Throws exceptions indicating any unplanned/unprepared behavior in the
	 * 		given script initializer.
	 */
	void initialize(Class<?> newlyCompiledClass) throws RuntimeException, ScriptInitializationException;
}
