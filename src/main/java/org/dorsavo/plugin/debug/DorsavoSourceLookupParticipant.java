/*
 * Gives the source lookup director a name for each object it must locate: a stack frame's full
 * path, a string unchanged, and null for anything else.
 */
package org.dorsavo.plugin.debug;

import org.dorsavo.plugin.debug.targets.DorsavoStackFrame;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

public class DorsavoSourceLookupParticipant extends AbstractSourceLookupParticipant {

	@Override
	public String getSourceName(Object object) throws CoreException {
		if(object instanceof DorsavoStackFrame){
			return ((DorsavoStackFrame)object).getFullPath();
		}else if(object instanceof String){
			return (String)object;
		}
		return null;
	}

}
