// Stand-in for the Dorsavo library's variable path, which can't be had.
package org.dorsavo.script.runtime;

import java.io.Serializable;

import org.dorsavo.expections.ExecutionException;

public interface IPathElement extends Serializable {
	String getPathString(Object context, Object frame) throws ExecutionException;
}
