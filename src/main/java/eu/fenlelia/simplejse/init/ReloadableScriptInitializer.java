/*
 * Extends replacement so that state survives a reload: when both the old and the new script are
 * ReloadableScript, the old one's saved bytes are passed to the new one after the old one is
 * unloaded.
 */
package eu.fenlelia.simplejse.init;

import eu.fenlelia.simplejse.type.ReloadableScript;
import eu.fenlelia.simplejse.type.UnloadableScript;

public class ReloadableScriptInitializer extends UnloadableScriptInitializer {

	@Override
	protected void replaceScript(UnloadableScript oldScript, UnloadableScript newScript) {
		byte[] state = null;
		if (oldScript instanceof ReloadableScript && newScript instanceof ReloadableScript) {
			state = ((ReloadableScript) oldScript).onStateSave();
		}

		// State must be captured before super unloads the old script.
		super.replaceScript(oldScript, newScript);

		// A null saved state, or an old script that is not reloadable, leads to onFirstLoad
		// instead.
		if (state != null) {
			((ReloadableScript) newScript).onReload(state);
		} else if (newScript instanceof ReloadableScript) {
			((ReloadableScript) newScript).onFirstLoad();
		}
	}
}
