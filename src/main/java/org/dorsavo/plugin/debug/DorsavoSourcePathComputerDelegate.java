/*
 * Supplies the source path for Dorsavo launches: every launch configuration gets one new
 * DorsavoSourceContainer, whatever its attributes, so lookups resolve against the project named by
 * the DORSAVO_PROJECT attribute.
 */
package org.dorsavo.plugin.debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;

public class DorsavoSourcePathComputerDelegate implements ISourcePathComputerDelegate{

	@Override
	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration,
			IProgressMonitor monitor) throws CoreException {
		return new ISourceContainer[]{new DorsavoSourceContainer()};
	}

}
