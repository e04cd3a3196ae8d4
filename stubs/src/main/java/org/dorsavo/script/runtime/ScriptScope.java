// Stand-in for the Dorsavo library: the path of a variable that lives outside the frames.
package org.dorsavo.script.runtime;

public enum ScriptScope implements IPathElement {
	SESSION;

	@Override
	public String getPathString(Object context, Object frame) {
		return name();
	}
}
