package eu.fenlelia.simplejse.init;

import eu.fenlelia.simplejse.exception.ScriptInitializationException;
import eu.fenlelia.simplejse.type.BasicScript;

/**
 * Does nothing more than instantiating a {@linkplain BasicScript} instance and calling its
 * {@code onLoad()}.<br>
 * <br>
 * <span style="font-weight:bold;">Notice:</span> This initializer does not properly
 * support compiler-generated inner classes. Consider using
 * {@link UnloadableScriptInitializer} instead.
 */
public class BasicScriptInitializer extends SimpleAbstractScriptInitializer<BasicScript> {

	@Override
	protected void initializeInstanceableClass(Class<? extends BasicScript> newlyCompiledClass)
			throws RuntimeException, ScriptInitializationException {
		try {
			// Class.newInstance needs an accessible no-arg constructor and rethrows the
			// constructor's own exceptions unwrapped.
			initializeScript(newlyCompiledClass.newInstance());
		} catch (IllegalAccessException | InstantiationException ex) {
			throw new ScriptInitializationException(ex);
		}
	}

	/**
	 * Hook for subclasses; by default it only calls onLoad.
	 */
	protected void initializeScript(BasicScript script) {
		script.onLoad();
	}

	@Override
	protected Class<? extends BasicScript> requiredClass() {
		return BasicScript.class;
	}
}
