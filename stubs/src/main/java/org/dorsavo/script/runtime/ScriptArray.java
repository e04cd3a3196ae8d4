// Stand-in for the Dorsavo library's array variable, which can't be had.
package org.dorsavo.script.runtime;

import java.util.List;

public class ScriptArray implements IScriptVariable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<IScriptVariable> elements;

	public ScriptArray(String name, List<IScriptVariable> elements) {
		this.name = name;
		this.elements = elements;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return "ARRAY";
	}

	@Override
	public IPathElement getPath() {
		return null;
	}

	public int getSize() {
		return elements.size();
	}

	public IScriptVariable get(int index) {
		return elements.get(index);
	}
}
