// Stand-in for the Dorsavo library's text variable with named properties, which can't be had.
package org.dorsavo.script.runtime;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptDomVariable implements IScriptVariable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final IPathElement path;
	private final Map<String, IScriptVariable> properties = new LinkedHashMap<>();

	public ScriptDomVariable(String name, String value, IPathElement path) {
		this.name = name;
		this.value = value;
		this.path = path;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return "DOM";
	}

	@Override
	public IPathElement getPath() {
		return path;
	}

	public String getValue() {
		return value;
	}

	public IScriptVariable get(String property) {
		return properties.get(property);
	}

	public void put(IScriptVariable property) {
		properties.put(property.getName(), property);
	}

	public Iterator<String> getPropertiesIterator() {
		return properties.keySet().iterator();
	}

	public int getNumProperties() {
		return properties.size();
	}
}
