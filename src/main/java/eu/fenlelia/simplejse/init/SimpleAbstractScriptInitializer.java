/*
 * Filters compiled classes before initialization. initialize skips any class that cannot or should
 * not be instantiated, and passes the rest, narrowed with asSubclass, to
 * initializeInstanceableClass. Subclasses define the required type and the instantiation.
 */
package eu.fenlelia.simplejse.init;

import eu.fenlelia.simplejse.exception.ScriptInitializationException;
import eu.fenlelia.simplejse.logging.GenericLogger;

import java.lang.reflect.Modifier;

public abstract class SimpleAbstractScriptInitializer<T> implements IScriptInitializer {

	public static GenericLogger LOG = GenericLogger.DISCARDING_LOGGER;

	@Override
	public void initialize(Class<?> newlyCompiledClass) throws RuntimeException, ScriptInitializationException {
		// Skips abstract types, enums, any class with an enclosing class, classes without public
		// constructors, types outside requiredClass, and classes marked DisabledScript.
		if (Modifier.isAbstract(newlyCompiledClass.getModifiers())
				|| newlyCompiledClass.isEnum()
				|| newlyCompiledClass.getEnclosingClass() != null
				|| newlyCompiledClass.getConstructors().length == 0
				|| !requiredClass().isAssignableFrom(newlyCompiledClass)
				|| newlyCompiledClass.isAnnotationPresent(DisabledScript.class)) {
			LOG.trace("Not applicable for simplified initialization: " + newlyCompiledClass.getName());
			return;
		}

		initializeInstanceableClass(newlyCompiledClass.asSubclass(requiredClass()));
	}

	protected abstract void initializeInstanceableClass(Class<? extends T> newlyCompiledClass)
			throws RuntimeException, ScriptInitializationException;

	protected abstract Class<? extends T> requiredClass();
}
