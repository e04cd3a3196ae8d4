package org.dorsavo.plugin.debug.targets;

import org.dorsavo.script.runtime.IScriptVariable;
import org.dorsavo.script.runtime.ScriptArray;
import org.dorsavo.script.runtime.ScriptDomVariable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;

public class ValueFactory {

	/**
	 * Chooses the value class by the variable's runtime type: DOM variables become DorsavoValue
	 * and arrays DorsavoArrayValue. Any other type, or null, yields null.
	 */
	public static IDorsavoValue createFromScriptVariable(IDebugTarget target, IScriptVariable scriptVariable) throws DebugException {
		
		IDorsavoValue value = null;
		
		if(scriptVariable instanceof ScriptDomVariable) {
			value = new DorsavoValue(target, (ScriptDomVariable) scriptVariable);
		}else if(scriptVariable instanceof ScriptArray){
			value = new DorsavoArrayValue(target, (ScriptArray) scriptVariable);
		}
		
		return value;
	}

}
