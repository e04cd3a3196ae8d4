package org.dorsavo.plugin.debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

public class DorsavoPersistableSourceLocator extends AbstractSourceLookupDirector {

	@Override
	public void initializeParticipants() {
		// Both stack frames and plain path strings are resolved through this single Dorsavo
		// participant.
		addParticipants(new ISourceLookupParticipant[] { new DorsavoSourceLookupParticipant() });
	}

	@Override
	public String getMemento() throws CoreException {
		return null;
	}

	
}
