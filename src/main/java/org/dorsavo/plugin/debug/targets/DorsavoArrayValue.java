/*
 * Mirrors a script array as a list of child debug variables. update either rebuilds the children
 * when the element count differs from the current child count, or else pushes each new element
 * into the matching existing child. structureChanged compares only sizes, so an array of the same
 * size keeps its child objects even when its elements differ.
 */
package org.dorsavo.plugin.debug.targets;

import java.util.ArrayList;

import org.dorsavo.script.runtime.IScriptVariable;
import org.dorsavo.script.runtime.ScriptArray;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IVariable;

/**
 * Debug view of a script array, with one DorsavoVariable child per element.
 */
public class DorsavoArrayValue extends DorsavoDebugElement implements IDorsavoValue {
	public static final String TYPE_VALUE = "TYPE_ARRAY_VALUE";

	private ScriptArray arrayValue;

	private ArrayList<IVariable> variables = new ArrayList<IVariable>();

	public DorsavoArrayValue(IDebugTarget target, ScriptArray arrayValue) throws DebugException {
		super(target);
		this.arrayValue = arrayValue;
		// On this first call the child list is empty, so any non-empty array is rebuilt. An empty
		// array takes the in-place path and loops zero times.
		this.update(arrayValue);
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		return "";
	}

	@Override
	public String getValueString() throws DebugException {
		return "";
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		return this.variables.toArray(new IVariable[this.variables.size()]);
	}

	@Override
	public boolean hasVariables() throws DebugException {
		// Checks the script array's size, not the child list.
		if(this.arrayValue.getSize() > 0) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isAllocated() throws DebugException {
		return false;
	}

	@Override
	public void update(IScriptVariable scriptVariable) throws DebugException {
		// Throws ClassCastException for anything that is not a ScriptArray.
		ScriptArray newScriptArray= (ScriptArray) scriptVariable;
		this.arrayValue = newScriptArray;

		// For example, with 3 children, a new array of size 4 rebuilds 4 new variables, while a
		// new array of size 3 updates the 3 existing ones.
		if(this.structureChanged(newScriptArray)) {
			this.variables.clear();

			int size = newScriptArray.getSize();
			for(int i = 0; i < size; i++) {
				IVariable val = new DorsavoVariable(this.getDebugTarget(), newScriptArray.get(i));
				this.variables.add(val);
			}

			return;
		}

		int size = newScriptArray.getSize();
		for(int i = 0; i < size; i++) {
			// The cast holds because every entry is created as an DorsavoVariable in the rebuild
			// branch above.
			DorsavoVariable val = (DorsavoVariable)this.variables.get(i);
			val.update(newScriptArray.get(i));
		}
	}

	private boolean structureChanged(ScriptArray newArray) {
		if(this.variables.size() != newArray.getSize()) {
			return true;
		}

		return false;
	}

	public String getType() {
		return TYPE_VALUE;
	}

}
