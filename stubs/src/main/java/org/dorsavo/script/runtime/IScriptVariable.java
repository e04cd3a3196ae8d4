// Stand-in for the Dorsavo library's script variable, which can't be had.
package org.dorsavo.script.runtime;

import java.io.Serializable;

public interface IScriptVariable extends Serializable {
	String getName();

	/** "ARRAY" for a ScriptArray, "DOM" for a ScriptDomVariable. */
	String getType();

	/** Where the variable lives; null for a variable of a frame. */
	IPathElement getPath();
}
