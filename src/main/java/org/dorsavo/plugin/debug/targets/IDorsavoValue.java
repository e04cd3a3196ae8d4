/*
 * Adds a type tag and in-place refresh to IValue, letting DorsavoVariable update an existing value
 * object.
 */
package org.dorsavo.plugin.debug.targets;

import org.dorsavo.script.runtime.IScriptVariable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;

public interface IDorsavoValue extends IValue {
	public String getType();
	
	public void update(IScriptVariable scriptVariable) throws DebugException ;
}
