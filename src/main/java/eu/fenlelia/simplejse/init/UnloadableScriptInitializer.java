/*
 * Tracks the live instance of each UnloadableScript by class name, so loading a new version of a
 * class first unloads the previous instance; a JVM shutdown hook calls onShutdown on every tracked
 * script. Unloading also walks the declared nested classes of the script's class and of its
 * superclasses, unloading any tracked instances of them first. Failures during unloading are
 * either logged or collected per class into a map the caller supplies.
 */
package eu.fenlelia.simplejse.init;

import eu.fenlelia.simplejse.type.BasicScript;
import eu.fenlelia.simplejse.type.UnloadableScript;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnloadableScriptInitializer extends BasicScriptInitializer {

	/**
	 * Set by the shutdown hook; once it is true, no new scripts are initialized or tracked.
	 */
	volatile boolean _shutdownInProgress = false;
	/**
	 * Keyed by Class.getName, with one live instance per name; it is a concurrent map because the
	 * shutdown hook thread also reads it.
	 */
	final Map<String, UnloadableScript> _currentlyActiveScripts = new ConcurrentHashMap<>();

	public UnloadableScriptInitializer() {
		Runtime.getRuntime().addShutdownHook(new Thread(UnloadableScriptInitializer.class.getSimpleName()) {
			@Override
			public void run() {
				_shutdownInProgress = true;
				_currentlyActiveScripts.values().forEach(UnloadableScript::onShutdown);
			}
		});
	}

	/**
	 * Returns the class of the live instance, or null when nothing is tracked under that name.
	 */
	public Class<?> getManagedScript(String scriptClassName) {
		UnloadableScript managedScript = _currentlyActiveScripts.get(scriptClassName);
		return managedScript != null ? managedScript.getClass() : null;
	}

	/**
	 * Throws when no instance is tracked under the name; failures from onUnload are logged rather
	 * than thrown.
	 */
	public void unloadScript(String className) throws IllegalArgumentException {
		UnloadableScript script = _currentlyActiveScripts.remove(className);
		if (script == null) {
			throw new IllegalArgumentException(className);
		}
		unloadScript(script, null);
	}

	/**
	 * Like the one-argument form, but onUnload failures are put into the given map, keyed by
	 * class, instead of being logged.
	 */
	public void unloadScript(String className, Map<Class<?>, RuntimeException> fqcn2Exception)
			throws IllegalArgumentException {
		UnloadableScript script = _currentlyActiveScripts.remove(className);
		if (script == null) {
			throw new IllegalArgumentException(className);
		}
		unloadScript(script, fqcn2Exception);
	}

	@Override
	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	protected void initializeScript(BasicScript script) {
		if (_shutdownInProgress) {
			return; // Shutdown will (have to) unload all scripts.
		}

		String key = script.getClass().getName();
		// Removed before replacing, so the old instance is no longer tracked even if the new
		// onLoad throws.
		UnloadableScript old = _currentlyActiveScripts.remove(key);
		UnloadableScript neu = script instanceof UnloadableScript ? (UnloadableScript) script : null;

		// The old script is unloaded before the new script's onLoad runs; a null old script is
		// ignored by the callee.
		replaceScript(old, neu);
		super.initializeScript(script);
		// Only UnloadableScript instances are tracked, and only after onLoad returns normally.
		if (neu != null) {
			_currentlyActiveScripts.put(key, neu);
		}
	}

	protected void replaceScript(UnloadableScript oldScript, UnloadableScript newScript) {
		unloadScript(oldScript, null);
	}

	protected void unloadScript(UnloadableScript script, Map<Class<?>, RuntimeException> fqcn2Exception) {
		if (script == null) {
			return;
		}

		// Nested classes are looked up by their binary names, such as Outer$Inner; the recursion
		// unloads their own nested classes before calling their onUnload.
		for (Class<?> c = script.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> inner : c.getDeclaredClasses()) {
				String innerFQCN = inner.getName();
				try {
					unloadScript(_currentlyActiveScripts.remove(innerFQCN), fqcn2Exception);
				} catch (RuntimeException e) {
					if (fqcn2Exception == null) {
						LOG.error("While unloading " + innerFQCN + ":", e);
					} else {
						fqcn2Exception.put(inner, e);
					}
				}
			}
		}
		// The script's own onUnload runs after the nested ones; a failure is recorded under its
		// class instead of being propagated.
		try {
			script.onUnload();
		} catch (RuntimeException e) {
			String fqcn = script.getClass().getName();
			if (fqcn2Exception == null) {
				LOG.error("While unloading " + fqcn + ":", e);
			} else {
				fqcn2Exception.put(script.getClass(), e);
			}
		}
	}
}
