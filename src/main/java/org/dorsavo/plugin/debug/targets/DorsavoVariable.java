package org.dorsavo.plugin.debug.targets;

import org.dorsavo.expections.ExecutionException;
import org.dorsavo.script.runtime.IPathElement;
import org.dorsavo.script.runtime.IScriptVariable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * Wraps one IScriptVariable together with the value built for it by ValueFactory.
 */
public class DorsavoVariable extends DorsavoDebugElement implements IVariable {
	private IDorsavoValue value;
	private IScriptVariable scriptVariable;
	
	public DorsavoVariable(IDebugTarget target, IScriptVariable scriptVariable) throws DebugException {
		super(target);
		this.setScriptVariable(scriptVariable);
	}

	public void setScriptVariable(IScriptVariable scriptVariable) throws DebugException {
		
		this.scriptVariable = scriptVariable;
		this.value = ValueFactory.createFromScriptVariable(this.getDebugTarget(), scriptVariable);
	}
	
	/**
	 * Types are compared as strings. A changed type needs a new value object because
	 * DorsavoValue.update casts its argument to ScriptDomVariable, which would fail with
	 * ClassCastException for any other kind.
	 */
	public void update(IScriptVariable scriptVariable) throws DebugException {
		String currentType = this.scriptVariable.getType();
		String newType = scriptVariable.getType();
		
		// a changed type needs a new value object; otherwise the existing one is refreshed
		if(!currentType.equals(newType)) {
			this.scriptVariable = scriptVariable;
			this.value = ValueFactory.createFromScriptVariable(this.getDebugTarget(), scriptVariable);
		}else {
			this.scriptVariable = scriptVariable;
			// a type the factory makes no value object for keeps having none
			if(this.value != null) {
				this.value.update(scriptVariable);
			}
		}
	}

	@Override
	public String getName() throws DebugException {
		return this.scriptVariable.getName();
	}

	@Override
	public String getReferenceTypeName() throws DebugException {
		return "";
	}

	@Override
	public IValue getValue() throws DebugException {
		return this.value;
	}

	@Override
	public boolean hasValueChanged() throws DebugException {
		return false;
	}

	@Override
	public void setValue(String expression) throws DebugException {
		
	}

	@Override
	public void setValue(IValue value) throws DebugException {
		
	}

	@Override
	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}

	@Override
	public boolean verifyValue(IValue value) throws DebugException {
		return false;
	}
	
	public boolean isArray() {
		return this.scriptVariable.getType().equals("ARRAY");
	}
	
	/**
	 * True only when the path string is exactly "SESSION". A null path gives false. A path that
	 * fails to resolve is printed and compared as "", so it also gives false.
	 */
	public boolean isSession() {
		IPathElement pth = this.scriptVariable.getPath();
		
		if(pth == null) {
			return false;
		}
		
		String strPath = "";
		try {
			strPath = pth.getPathString(null, null);
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return strPath.equals("SESSION");
	}
}
