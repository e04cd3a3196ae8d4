/*
 * Presents a ScriptDomVariable to the Eclipse variables view, with its value string taken from the
 * script variable and one child DorsavoVariable per property. The constructor and each later
 * update run the same reconciliation: add or refresh a child for every current property, then drop
 * children whose name no longer resolves.
 */
package org.dorsavo.plugin.debug.targets;

import java.util.ArrayList;
import java.util.Iterator;

import org.dorsavo.script.runtime.IScriptVariable;
import org.dorsavo.script.runtime.ScriptDomVariable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IVariable;

/**
 * Value of a ScriptDomVariable. Child variables are matched by property name and kept across
 * updates, so existing DorsavoVariable objects are reused rather than recreated.
 */
public class DorsavoValue extends DorsavoDebugElement implements IDorsavoValue {
	/**
	 * Tag returned by getType under the IDorsavoValue contract.
	 */
	public static final String TYPE_VALUE = "TYPE_DOM_VALUE";
	
	private ScriptDomVariable scriptVariable;
	
	/**
	 * Children in order of first appearance; new properties are appended.
	 */
	private ArrayList<IVariable> variables = new ArrayList<IVariable>();
	
	public DorsavoValue(IDebugTarget target, ScriptDomVariable scriptVariable) throws DebugException {
		super(target);
		this.scriptVariable = scriptVariable;
		
		// Fills the children from the initial variable.
		this.update(scriptVariable);
	}

	@Override
	public void update(IScriptVariable scriptVariable) throws DebugException {
		this.scriptVariable = (ScriptDomVariable) scriptVariable;
		
		Iterator<String> it = this.scriptVariable.getPropertiesIterator();
		
		while(it.hasNext()) {
			String prop = it.next();
			IScriptVariable scVal = this.scriptVariable.get(prop);
			// The child is looked up by the property's own name, not by the iteration key.
			this.updateIScriptVariable(scVal);
		}
		
		// drop variables whose property no longer exists
		Iterator<IVariable> itVariable = this.variables.iterator();
		while(itVariable.hasNext()){
			IVariable val = itVariable.next();
			// Example: children a, b, c with properties now a, c; b resolves to null and is
			// removed through the iterator, which avoids a ConcurrentModificationException.
			if(this.scriptVariable.get(val.getName()) == null) {
				itVariable.remove();
			}
		}
	}
	
	private void updateIScriptVariable(IScriptVariable scVal) throws DebugException {
		// Linear search by name, so each update costs properties times children comparisons.
		IVariable val = this.findPropertyVariable(scVal.getName());
		
		if(val != null) {
			((DorsavoVariable)val).update(scVal);
			return;
		}
		val = new DorsavoVariable(getDebugTarget(), scVal);
		this.variables.add(val);
	}
	
	private IVariable findPropertyVariable(String name) throws DebugException {
		Iterator<IVariable> it = this.variables.iterator();
		
		while(it.hasNext()) {
			IVariable val = it.next();
			if(val.getName().equals(name)){
				return val;
			}
		}
		return null;
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		return "";
	}

	@Override
	public String getValueString() throws DebugException {
		return scriptVariable.getValue();
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		return this.variables.toArray(new IVariable[this.variables.size()]);
	}

	@Override
	public boolean hasVariables() throws DebugException {
		// Answers from the script variable's property count, not from the size of the children
		// list.
		if(this.scriptVariable.getNumProperties() > 0) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean isAllocated() throws DebugException {
		return false;
	}

	public String getType() {
		return TYPE_VALUE;
	}
	

}
